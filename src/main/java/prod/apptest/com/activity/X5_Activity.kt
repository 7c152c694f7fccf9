/*
 * Hosts a full-screen page whose address comes either from a recently saved URL or from a
 * background route speed test. onCreate queues the speed test on a background executor, sharing
 * one CountDownLatch with the finder and its completion callback. It releases that latch only
 * after the base activity is created. A saved URL under a day old is decorated with query
 * parameters by buildTargetUrl and loaded at once. onNetworkChecked blocks overlapping tests
 * through the shared routeTestRunning flag and falls back to a non-cancelable retry dialog when no
 * network is available.
 */
package prod.apptest.com.activity

import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import base.ActivityRunnable
import base.BaseActivity
import base.LatchCallback
import base.LatchClickListener
import com.fm.openinstall.OpenInstall
import com.hjq.toast.ToastUtils
import device.DeviceInfo
import java.util.Date
import java.util.concurrent.CountDownLatch
import logging.DebugLog
import prod.app_gk22bdtf6.com.R
import prod.apptest.com.AppTestApp
import speedtest.RouteFinder
import speedtest.TestModeRouteFinder
import task.BackgroundTask
import task.TargetCallback
import task.TaskExecutors
import util.Common

class X5_Activity : BaseActivity() {

    // SharedPreferences 中保存的 URL
    var savedUrl: String? = null
    /**
     * Set the first time showRetryDialog gets past its guard and never cleared in this class, so
     * each activity instance shows the retry dialog at most once.
     */
    var retryShown = false

    override fun shouldShowLoading(): Boolean = false

    override fun keepScreenOn(): Boolean = true

    override fun supportsFullscreen(): Boolean = true

    override fun getLayoutResId(): Int = R.layout.activtiy_vassonic

    override fun getContainerId(): Int = R.id.frameLayout

    /**
     * Test mode is read from the app-wide flag, the same flag that picks the route finder in
     * startSpeedTest and the URL shape in buildTargetUrl.
     */
    override fun isTestMode(): Boolean = AppTestApp.testMode

    override fun useTopBar(): Boolean = true

    override fun useBottomBar(): Boolean = true

    override fun allowSwipeBack(): Boolean = false




    override fun onCreate(savedInstanceState: Bundle?) {
        //  倒數閂鎖：控制 startSpeedTest 何時結束
        val latch = CountDownLatch(1)

        // 先記錄儲存 URL
        savedUrl = AppTestApp.instance!!.sp!!.getString(AppTestApp.savedUrlKey, "")

        // 啟動測試：在背景執行
        startSpeedTest(latch)
        // startSpeedTest is queued before super.onCreate, but the latch is counted down only
        // afterwards, so anything awaiting it is held until the base activity's setup has
        // finished.
        super.onCreate(savedInstanceState)
        latch.countDown()


        // 若 SP 有值，且 1天內，直接進 WebView
        if (Common.notEmpty(savedUrl)) {
            // -1 marks a missing timestamp, which is treated as expired.
            val savedTime = AppTestApp.instance!!.sp!!.getLong(AppTestApp.savedTimeKey, -1L)
            val now = Date().time
            var url: String? = null

            // The window is 86,400,000 ms. A URL saved 23 hours ago is loaded directly, while one
            // saved 25 hours ago is dropped by nulling savedUrl.
            if (savedTime != -1L && now - savedTime < 24L * 1000 * 60 * 60) {
                savedUrl?.let { rawUrl ->
                    val deviceGaid = AppTestApp.instance!!.readGaid()
                    url = buildTargetUrl(rawUrl, deviceGaid)
                }
                loading = false
                targetUrl = url
                loadPage()
            } else {
                savedUrl = null
            }

        }
        // Any flag value other than "0", including null, initialises OpenInstall. onNetworkChecked
        // checks the same flag before requesting install data.
        if ("0" != AppTestApp.openInstallFlag) {
            DebugLog.log("OpenInstall.init")
            OpenInstall.init(applicationContext)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // 橫屏時隱藏系統列，豎屏時顯示
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the bars stay hidden and reappear only briefly on a swipe.
            // refreshLayout runs for both orientations.
            controller.hide(519)
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller.show(519)
        }
        refreshLayout()
    }

    /**
     * routeTestRunning lives in the companion, so every instance of this activity shares it.
     * onNetworkChecked sets it, and clears it only on the no-network path.
     */
    companion object {
        //防止重複測試
        var routeTestRunning = false

        fun buildTargetUrl(baseUrl: String, gaid: String?): String {
            // Outside test mode the page path is appended, so base B becomes B/m/index.html; in
            // test mode B is used unchanged. Each present value below then replaces or appends its
            // parameter, in this order.
            val seed = if (!AppTestApp.testMode) "${baseUrl}/m/index.html" else baseUrl
            var newUri = Uri.parse(seed)

            //affiliateCode
            AppTestApp.affiliateCode?.takeIf { it.isNotBlank() }?.let {
                newUri = replaceQueryParameter(newUri, "affiliateCode", it)
            }
            //fbPixelId
            AppTestApp.fbPixelId?.takeIf { it.isNotBlank() }?.let {
                newUri = replaceQueryParameter(newUri, "fbPixelId", it)
            }
            //tid
            AppTestApp.tid?.takeIf { it.isNotBlank() }?.let {
                newUri = replaceQueryParameter(newUri, "tid", it)
            }
            //gaid
            if (Common.notEmpty(gaid) && gaid != "0") {
                newUri = replaceQueryParameter(newUri, "gaid", gaid)
            }
            //snowBallAppId
            if (Common.notEmpty(AppTestApp.snowBallAppId) && AppTestApp.snowBallAppId != "0") {
                newUri = replaceQueryParameter(newUri, "snowBallAppId", AppTestApp.snowBallAppId)
            }


            return newUri.toString()
        }

        fun replaceQueryParameter(uri: Uri, key: String, value: String?): Uri {
            // A null value leaves the URI untouched instead of adding an empty parameter.
            if (value == null) return uri

            // queryParameterNames is a set and getQueryParameter returns the first value, so a
            // repeated key collapses to one entry. Example: ?a=1&b=2 with key b and value 3 gives
            // ?a=1&b=3; with key c it gives ?a=1&b=2&c=3.
            val keys = uri.queryParameterNames
            val builder = uri.buildUpon().clearQuery()
            var replaced = false

            for (k in keys) {
                val v = if (k == key) value else uri.getQueryParameter(k)
                builder.appendQueryParameter(k, v)
                if (k == key) replaced = true
            }
            if (!replaced) {
                builder.appendQueryParameter(key, value)
            }
            return builder.build()
        }
    }

    /**
     * 依模式選擇測速器，在背景執行測速（找尋最佳路徑），完成後交由 callback 處理結果
     */
    fun startSpeedTest(latch: CountDownLatch) {
        // Both branches hand the same latch to the finder and to its LatchCallback. They differ
        // only in the finder class, the integer codes passed and the executors used.
        if (AppTestApp.testMode) {
            val finder = TestModeRouteFinder(this, latch)
            val callback = LatchCallback(this, latch, 0)
            val context = finder.obtainContext()
            if (context != null) {
                ToastUtils.show(context.resources.getText(R.string.tip_speed_test))
            }
            val work = TargetCallback(finder, 21)
            var executor = TestModeRouteFinder.executor
            // The finder's default executor is replaced by BackgroundTask.backgroundExecutor when
            // immediate execution is disallowed. Any other configured executor is kept.
            if (!BackgroundTask.immediateAllowed && executor == TaskExecutors.DEFAULT) {
                executor = BackgroundTask.backgroundExecutor
            }
            BackgroundTask.call(executor, work)
                .continueWith(callback, TestModeRouteFinder.callbackExecutor)
            return
        }

        val finder = RouteFinder(this, latch)
        val callback = LatchCallback(this, latch, 1)
        val context = finder.obtainContext()
        if (context != null) {
            ToastUtils.show(context.resources.getText(R.string.tip_speed_test))
        }
        val work = TargetCallback(finder, 20)
        var executor = RouteFinder.executor
        if (!BackgroundTask.immediateAllowed && executor == TaskExecutors.DEFAULT) {
            executor = BackgroundTask.backgroundExecutor
        }
        BackgroundTask.call(executor, work).continueWith(callback, RouteFinder.callbackExecutor)
    }


    override fun onNetworkChecked(isConnected: Boolean) {
        loadingDialog.start()

        val connManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connManager?.activeNetworkInfo
        // A missing manager, no active network, or a network neither connected nor connecting
        // clears routeTestRunning so a later check can start a test. The retry dialog then gets a
        // latch already at zero.
        if (connManager == null || networkInfo == null || !networkInfo.isConnectedOrConnecting) {
            routeTestRunning = false
            uiHandler.post(ActivityRunnable(this, 16))

            showRetryDialog(CountDownLatch(0))
            return
        }
        if (routeTestRunning) return // 防止重複測試



        // Unlike the branch above, a false isConnected leaves routeTestRunning untouched.
        if (!isConnected) {
            uiHandler.post(ActivityRunnable(this, 16))
            showRetryDialog(CountDownLatch(0))
            return
        }

        // Set before the UI work below, so any later call returns early until the flag is cleared.
        routeTestRunning = true

        ToastUtils.show(resources.getText(R.string.find_fastest_route))

        // 載入框切換為成功狀態
        val dialog = loadingDialog
        dialog.status = 2L
        dialog.message = getString(R.string.mloading_dialog_succeed)
        // The ticker is stopped and the dialog reset before its progress and message views are
        // refreshed from the new status and message.
        dialog.ticker.stop()
        dialog.reset()
        dialog.progressView.setDrawDynamic(dialog.drawDynamic)
        dialog.progressView.visibility = View.VISIBLE
        if (dialog.message == null) {
            dialog.messageView.visibility = View.GONE
        } else {
            dialog.messageView.visibility = View.VISIBLE
            dialog.messageView.text = dialog.message
        }

        window.setBackgroundDrawableResource(R.color.white)

        if ("0" != AppTestApp.openInstallFlag) {
            OpenInstall.getInstall(TargetCallback(this, 18))
        }
    }

    /**
     * 顯示重試提示
     */
    fun showRetryDialog(latch: CountDownLatch) {
        // Nothing is shown while the activity is finishing.
        if (this.isFinishing || retryShown) return
        retryShown = true

        DeviceInfo(this)
        val userString = DeviceInfo.userId.toString()

        // Both substrings need userId's string form to have at least four characters; shorter
        // values throw. Example: userId 123456789 with random 5821 gives trackId 5821-1234-6789.
        val start = userString.substring(0, 4)
        val end = userString.substring(userString.length - 4)

        // The range includes both 100 and 10000.
        val randomNumber = (100..10000).random()
        val trackId = "$randomNumber-$start-$end"

        DebugLog.log("user retry test line, trackId: $trackId")

        AlertDialog.Builder(this).apply {
            setIcon(android.R.drawable.ic_delete)
            setTitle(resources.getString(R.string.no_network))
            setMessage("${resources.getString(R.string.domain_route_not_found)} ($trackId)")
            // Because the dialog is not cancelable, the retry button, wired to the given latch, is
            // the only way to dismiss it.
            setCancelable(false)
            setPositiveButton(
                R.string.retry,
                LatchClickListener(this@X5_Activity, latch, 1)
            )
        }.show()
    }


}
