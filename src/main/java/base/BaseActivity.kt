/*
 * Hosts a WebView in a layout container, covers it with a loading dialog, and loads a target
 * address once one is chosen. onCreate reads the subclass's flag methods, builds the view, then
 * reports connectivity to onNetworkChecked. LatchCallback takes a background route result, saves
 * it, and either loads the page or closes the dialog and asks for a retry. LatchClickListener does
 * the retry by recreating the activity once a latch opens.
 */
package base

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.*
import android.view.*
import android.webkit.WebView
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.*
import androidx.core.view.WindowInsetsCompat.Type
import java.util.Date
import java.util.concurrent.CountDownLatch
import prod.apptest.com.AppTestApp
import prod.apptest.com.activity.X5_Activity
import task.BackgroundTask

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Stays true until loadPage runs; LatchCallback checks it, so a late result is saved but not
     * loaded again.
     */
    var loading = true
    var targetUrl: String? = null
    val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Both are set in onCreate, and reading either one earlier throws.
     */
    lateinit var loadingDialog: LoadingDialog
    lateinit var webView: WebView

    open fun shouldShowLoading() = true
    open fun keepScreenOn() = false
    open fun supportsFullscreen() = false
    abstract fun getLayoutResId(): Int
    abstract fun getContainerId(): Int
    open fun isTestMode() = false
    open fun useTopBar() = false
    open fun useBottomBar() = false
    open fun allowSwipeBack() = false
    abstract fun onNetworkChecked(isConnected: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (keepScreenOn()) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Content then draws behind the system bars, and the insets listener below pads it back
        // out as the flags ask.
        if (supportsFullscreen()) WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(getLayoutResId())
        webView = WebView(this)
        val container = findViewById<ViewGroup>(getContainerId())!!
        container.addView(webView)
        if (isTestMode()) WebView.setWebContentsDebuggingEnabled(true)
        ViewCompat.setOnApplyWindowInsetsListener(container) { _, insets ->
            refreshLayout()
            insets
        }
        // Created before onNetworkChecked, since a subclass reaction can reach loadPage, which
        // dismisses it.
        loadingDialog = LoadingDialog(this)
        if (shouldShowLoading()) loadingDialog.start()
        val connManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network gives false.
        onNetworkChecked(connManager.activeNetworkInfo?.isConnected == true)
    }

    fun loadPage() {
        loading = false
        loadingDialog.dismiss()
        targetUrl?.let { webView.loadUrl(it) }
    }

    /**
     * Example: useTopBar true with a 63 px status bar and useBottomBar false gives padding (0, 63,
     * 0, 0); with no root insets yet, both sides fall back to 0.
     */
    fun refreshLayout() {
        val container = findViewById<View>(getContainerId())!!
        val bars = ViewCompat.getRootWindowInsets(container)
        val top = if (useTopBar()) bars?.getInsets(Type.statusBars())?.top else 0
        val bottom = if (useBottomBar()) bars?.getInsets(Type.navigationBars())?.bottom else 0
        container.setPadding(0, top ?: 0, 0, bottom ?: 0)
    }
}

class ActivityRunnable(val activity: BaseActivity, val id: Int) : Runnable {
    /**
     * Only id 16 dismisses the loading dialog; any other id does nothing.
     */
    override fun run() = if (id == 16) activity.loadingDialog.dismiss() else Unit
}

class LatchCallback(val activity: X5_Activity, val latch: CountDownLatch, val mode: Int) : (BackgroundTask<String?>) -> Unit {
    override fun invoke(task: BackgroundTask<String?>) {
        val route = task.result
        val app = AppTestApp.instance!!
        if (route != null) {
            // Saved with the current time even when the page was already loaded.
            app.sp!!.edit().putString(AppTestApp.savedUrlKey, route).putLong(AppTestApp.savedTimeKey, Date().time).apply()
            if (activity.loading) {
                activity.targetUrl = X5_Activity.buildTargetUrl(route, app.readGaid())
                activity.loadPage()
            }
        } else if (activity.loading) {
            // Once loading is false, a null result does nothing.
            ActivityRunnable(activity, 16).run()
            activity.showRetryDialog(latch)
        }
    }
}

class LatchClickListener(val activity: Activity, val latch: CountDownLatch, val id: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Blocks the calling thread until the latch reaches zero.
        latch.await()
        activity.recreate()
    }
}

class LoadingDialog(context: Context) : Dialog(context) {

    var status = 0L
    var message: String? = null
    var drawDynamic = true
    val messageView = TextView(context)
    val progressView = ProgressView(context)
    val ticker = Chronometer(context)

    init {
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            listOf(progressView, messageView, ticker).forEach(::addView)
        })
    }

    fun start() {
        // Status is reset first, so reset sets drawDynamic to true and the bar starts
        // indeterminate; the message view stays hidden.
        status = 0L
        reset()
        progressView.setDrawDynamic(drawDynamic)
        progressView.visibility = View.VISIBLE
        ticker.start()
        show()
    }

    fun reset() {
        messageView.visibility = View.GONE
        progressView.visibility = View.GONE
        drawDynamic = status == 0L
    }

    class ProgressView(context: Context) : ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal) {
        fun setDrawDynamic(dynamic: Boolean) {
            isIndeterminate = dynamic
            if (!dynamic) progress = max
        }
    }
}
