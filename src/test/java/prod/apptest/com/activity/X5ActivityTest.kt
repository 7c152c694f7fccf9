package prod.apptest.com.activity

import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.view.*
import androidx.fragment.app.z0_2
import com.fm.openinstall.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import prod.app_gk22bdtf6.com.R
import prod.apptest.com.AppTestApp

// launched on these routes, run until a page opens or the retry dialog shows
fun launchOn(vararg routes: String) = AppTestApp.run {
    testModeRoutes = routes.asList()
    this.routes = testModeRoutes
    Robolectric.buildActivity(X5_Activity::class.java).setup().also { controller ->
        val activity = controller.get()
        (1..300).firstOrNull { ShadowLooper.idleMainLooper(); Thread.sleep(50); !activity.loading || activity.retryShown }
    }
}
fun dialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
// the opened page, or the retry dialog's text
fun X5_Activity.shown() = shadowOf(webView).lastLoadedUrl ?: dialogs().last().findViewById<TextView>(android.R.id.message)!!.text

// The host's part, run alone: routes from -Droutes=URL,URL (-DtestMode=true), two launches
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        AppTestApp.testMode = System.getProperty("testMode") == "true"
        for (launch in 1..2) {
            val activity = launchOn(*System.getProperty("routes").split(",").toTypedArray()).get()
            listOf(R.string.tip_speed_test, R.string.find_fastest_route).map(activity::getString)
                .filter(ShadowToast::showedToast).forEach { println("Toast: $it") }
            println(activity.shown())
            ShadowToast.reset()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class X5ActivityTest {
    private val servers = mutableListOf<HttpServer>()

    @Before fun reset() = AppTestApp.run {
        X5_Activity.routeTestRunning = false
        testMode = false
        openInstallFlag = "1"
        affiliateCode = null
        tid = null
    }

    @After fun stop() = servers.forEach { it.stop(0) }

    // a local route answering code after delay ms; code 0: a closed port
    private fun route(code: Int, delay: Long = 0) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
        createContext("/") { Thread.sleep(delay); it.sendResponseHeaders(code, -1); it.close() }
        if (code > 0) start().also { servers += this } else stop(0)
        "http://127.0.0.1:${address.port}"
    }

    @Test fun savedRouteOpensAtOnceUnlessADayOld() {
        val saved = AppTestApp.instance!!.sp!!.edit().putString(AppTestApp.savedUrlKey, "http://r")
        saved.putLong(AppTestApp.savedTimeKey, System.currentTimeMillis()).commit()
        assertEquals("http://r/m/index.html", launchOn().get().shown())
        saved.putLong(AppTestApp.savedTimeKey, 0).commit()
        assertTrue(launchOn().get().retryShown)
    }

    @Test fun fastestAnsweringRouteIsSavedAndOpened() {
        val fast = route(200, 100)
        val activity = launchOn(route(200, 600), route(500), route(0), fast).get()
        assertEquals("$fast/m/index.html", activity.shown())
        assertEquals(fast, AppTestApp.instance!!.sp!!.getString(AppTestApp.savedUrlKey, null))
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.find_fastest_route)))
        assertFalse(activity.loadingDialog.isShowing)
    }

    @Test fun testModeOpensTheRouteAsGiven() {
        AppTestApp.testMode = true
        val route = route(200)
        assertEquals(route, launchOn(route).get().shown())
    }

    @Test fun noRouteShowsOneRetryDialogWithTrackIdThatRecreates() {
        val controller = launchOn(route(0))
        val activity = controller.get()
        assertFalse(activity.loadingDialog.isShowing)
        assertTrue(Regex(".+ \\(\\d+-\\d{4}-\\d{4}\\)").matches(activity.shown()))
        dialogs().single().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertNotSame(activity, controller.get())
    }

    @Test fun noNetworkShowsOneRetryDialogAndClearsTheFlag() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        X5_Activity.routeTestRunning = true
        launchOn()
        assertEquals(1, dialogs().size)
        assertFalse(X5_Activity.routeTestRunning)
    }

    @Test fun targetUrlKeepsKeyOrderAndSkipsEmptyValues() {
        val uri = Uri.parse("h?a=1&b=2")
        assertEquals("h?a=9&b=2", X5_Activity.replaceQueryParameter(uri, "a", "9").toString())
        assertSame(uri, X5_Activity.replaceQueryParameter(uri, "a", null))
        AppTestApp.tid = "t"
        assertEquals("h/m/index.html?tid=t&gaid=g", X5_Activity.buildTargetUrl("h", "g"))
        assertEquals("h/m/index.html?tid=t", X5_Activity.buildTargetUrl("h", "0"))
    }

    @Test fun landscapeHidesBarsAndRefreshesTheLayout() {
        val controller = launchOn()
        val frame = controller.get().webView.parent as View
        val bars = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 30))
        ViewCompat.dispatchApplyWindowInsets(frame, bars.build())
        frame.setPadding(0, 0, 0, 0)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        val behavior = WindowCompat.getInsetsController(controller.get().window, frame).systemBarsBehavior
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, behavior)
        assertEquals(listOf(40, 30), listOf(frame.paddingTop, frame.paddingBottom))
    }

    @Test fun openInstallSetsTheAffiliateCodeUnlessSwitchedOff() {
        z0_2(launchOn().get(), 18).onInstall(InstallData("{\"affiliateCode\":\"aff\"}"))
        assertEquals("aff", AppTestApp.affiliateCode)
        OpenInstall.context = null
        AppTestApp.openInstallFlag = "0"
        launchOn()
        assertNull(OpenInstall.context)
    }
}
