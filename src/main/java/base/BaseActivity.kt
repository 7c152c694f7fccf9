package base

import android.app.Activity
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import java.util.Date
import java.util.concurrent.CountDownLatch
import prod.apptest.com.AppTestApp
import prod.apptest.com.activity.X5_Activity
import task.BackgroundTask
import task.Continuation

abstract class BaseActivity : AppCompatActivity() {

    // true until a page is opened
    var loading = true
    var targetUrl: String? = null
    val uiHandler = Handler(Looper.getMainLooper())
    lateinit var loadingDialog: LoadingDialog
    lateinit var webView: WebView
    private var insets: WindowInsetsCompat? = null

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
        if (supportsFullscreen()) WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(getLayoutResId())
        webView = WebView(this)
        val container = findViewById<ViewGroup>(getContainerId())!!
        container.addView(webView)
        if (isTestMode()) WebView.setWebContentsDebuggingEnabled(true)
        ViewCompat.setOnApplyWindowInsetsListener(container) { _, applied ->
            insets = applied
            refreshLayout()
            applied
        }
        loadingDialog = LoadingDialog(this)
        if (shouldShowLoading()) loadingDialog.start()
        val connManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        onNetworkChecked(connManager.activeNetworkInfo?.isConnected == true)
    }

    fun loadPage() {
        loading = false
        loadingDialog.dismiss()
        targetUrl?.let { webView.loadUrl(it) }
    }

    // pads the container by the bars that it uses
    fun refreshLayout() {
        val container = findViewById<View>(getContainerId())!!
        val bars = insets ?: ViewCompat.getRootWindowInsets(container)
        val top = if (useTopBar()) bars?.getInsets(Type.statusBars())?.top else 0
        val bottom = if (useBottomBar()) bars?.getInsets(Type.navigationBars())?.bottom else 0
        container.setPadding(0, top ?: 0, 0, bottom ?: 0)
    }
}

class ActivityRunnable(val activity: BaseActivity, val id: Int) : Runnable {
    // 16 closes the loading dialog
    override fun run() = if (id == 16) activity.loadingDialog.dismiss() else Unit
}

// the route test's result, alike in modes 0 and 1
class LatchCallback(val activity: X5_Activity, val latch: CountDownLatch, val mode: Int) : Continuation<String?> {
    override fun then(task: BackgroundTask<String?>) {
        val route = task.result
        val app = AppTestApp.instance!!
        if (route != null) {
            app.sp!!.edit().putString(AppTestApp.savedUrlKey, route).putLong(AppTestApp.savedTimeKey, Date().time).apply()
            if (activity.loading) {
                activity.targetUrl = X5_Activity.buildTargetUrl(route, app.readGaid())
                activity.loadPage()
            }
        } else if (activity.loading) {
            ActivityRunnable(activity, 16).run()
            activity.showRetryDialog(latch)
        }
    }
}

// the retry button
class LatchClickListener(val activity: Activity, val latch: CountDownLatch, val id: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        latch.await()
        activity.recreate()
    }
}
