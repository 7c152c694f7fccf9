/*
 * Robolectric tests drive X5_Activity through launchOn, with local HTTP servers serving as routes
 * of a chosen status and delay. launchOn stores the routes in the global list before setup, then
 * idles the main looper until a page loads or a retry dialog appears. shown reads whichever of the
 * two resulted. StartApp is a manual runner fed by system properties.
 */
package prod.apptest.com.activity

import android.net.ConnectivityManager
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.*
import com.fm.openinstall.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import prod.apptest.com.AppTestApp
import task.TargetCallback

fun launchOn(vararg routes: String) = Robolectric.buildActivity(X5_Activity::class.java).also {
    // Inside run, routes names the vararg, so this.routes is needed to reach the companion list.
    AppTestApp.run { if (testMode) testModeRoutes = routes.asList() else this.routes = routes.asList() }
    // setup runs onCreate. The loop after it polls up to 300 times at 50 ms, about 15 seconds,
    // until the page loads or a retry shows, and the controller is returned either way.
    val activity = it.setup().get()
    (1..300).firstOrNull { ShadowLooper.idleMainLooper(); Thread.sleep(50); !activity.loading || activity.retryShown }
}
fun dialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
/**
 * The last loaded URL, or else the message of the newest AlertDialog.
 */
fun X5_Activity.shown() = shadowOf(webView).lastLoadedUrl ?: dialogs().last().findViewById<TextView>(android.R.id.message)!!.text

// The host's part, run alone: two launches on -Droutes=URL,URL (-DtestMode=true for test mode)
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        AppTestApp.testMode = System.getProperty("testMode") == "true"
        repeat(2) {
            val page = launchOn(*System.getProperty("routes").split(",").toTypedArray()).get().shown()
            println("Toast: ${ShadowToast.getTextOfLatestToast()}\n$page")
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class X5ActivityTest {
    /**
     * Resets the shared companion flags so one test's settings don't carry into the next.
     */
    @Before fun reset() = AppTestApp.run {
        X5_Activity.routeTestRunning = false
        testMode = false
        openInstallFlag = "1"
        affiliateCode = null
    }

    private fun route(code: Int, delay: Long = 0) = HttpServer.create(InetSocketAddress(0), 0).run {
        createContext("/") { Thread.sleep(delay); it.sendResponseHeaders(code, -1); it.close() }
        // Code 0 stops the server at once, so the returned address refuses connections.
        if (code > 0) start() else stop(0)
        "http://127.0.0.1:${address.port}"
    }

    @Test fun savedRouteOpensAtOnceUnlessADayOld() {
        val saved = AppTestApp.instance!!.sp!!.edit().putString(AppTestApp.savedUrlKey, "http://r")
        saved.putLong(AppTestApp.savedTimeKey, System.currentTimeMillis()).commit()
        assertEquals("http://r/m/index.html", launchOn().get().shown())
        // A saved time of 0 makes the saved route too old, so the search runs with no routes and
        // ends in the retry dialog.
        saved.putLong(AppTestApp.savedTimeKey, 0).commit()
        assertTrue(launchOn().get().retryShown)
    }

    @Test fun fastestAnsweringRouteIsSavedAndOpened() {
        val fast = route(200, 100)
        // The 500 route fails the below-400 check and the refused one is skipped, which leaves the
        // 100 ms route ahead of the 600 ms one.
        val activity = launchOn(route(200, 600), route(500), route(0), fast).get()
        assertEquals("$fast/m/index.html", activity.shown())
        assertEquals(fast, AppTestApp.instance!!.sp!!.getString(AppTestApp.savedUrlKey, null))
        assertFalse(activity.loadingDialog.isShowing)
    }

    @Test fun testModeOpensTheRouteAsGiven() {
        AppTestApp.testMode = true
        val route = route(200)
        // Test mode opens the route as given, without the page path.
        assertEquals(route, launchOn(route).get().shown())
    }

    @Test fun noRouteShowsOneRetryDialogThatRecreates() {
        val controller = launchOn(route(0))
        val activity = controller.get()
        // The retry message ends with digit groups in parentheses, such as (1-2345-6789).
        assertTrue(Regex(".+ \\(\\d+-\\d{4}-\\d{4}\\)").matches(activity.shown()))
        dialogs().single().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Recreation gives the controller a new activity instance.
        assertNotSame(activity, controller.get())
    }

    @Test fun noNetworkShowsOneRetryDialogAndClearsTheFlag() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        X5_Activity.routeTestRunning = true
        // onCreate already reported no network; a second report of true still leaves one dialog
        // and clears the flag.
        launchOn().get().onNetworkChecked(true)
        assertEquals(1, dialogs().size)
        assertFalse(X5_Activity.routeTestRunning)
    }

    @Test fun targetUrlKeepsKeyOrderAndSkipsAGaidOf0() {
        val uri = Uri.parse("h?a=1&b=2")
        assertEquals("h?a=9&b=2", X5_Activity.replaceQueryParameter(uri, "a", "9").toString())
        // A null value returns the same Uri object unchanged.
        assertSame(uri, X5_Activity.replaceQueryParameter(uri, "a", null))
        assertEquals("h/m/index.html?gaid=g", X5_Activity.buildTargetUrl("h", "g"))
        // A gaid of "0" adds no query at all.
        assertEquals("h/m/index.html", X5_Activity.buildTargetUrl("h", "0"))
    }

    @Test fun landscapeHidesBarsAndRefreshesTheLayout() {
        val controller = launchOn()
        val frame = controller.get().webView.parent as android.view.View
        frame.setPadding(9, 9, 9, 9)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        val behavior = WindowCompat.getInsetsController(controller.get().window, frame).systemBarsBehavior
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, behavior)
        // The configuration change reruns refreshLayout, which replaces the padding set above.
        assertEquals(0, frame.paddingTop)
    }

    @Test fun openInstallSetsTheAffiliateCodeUnlessSwitchedOff() {
        TargetCallback(launchOn().get(), 18).onInstall(InstallData("{\"affiliateCode\":\"aff\"}"))
        assertEquals("aff", AppTestApp.affiliateCode)
        // The stub OpenInstall keeps the context passed to init, so a non-null context shows that
        // init ran; with the flag at "0", init does not run.
        assertNotNull(OpenInstall.context)
        OpenInstall.context = null
        AppTestApp.openInstallFlag = "0"
        launchOn()
        assertNull(OpenInstall.context)
    }
}
