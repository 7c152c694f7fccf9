package speedtest

import android.app.Activity
import java.util.concurrent.CountDownLatch
import prod.apptest.com.AppTestApp

class TestModeRouteFinder(activity: Activity, latch: CountDownLatch) : RouteFinder(activity, latch) {

    override fun candidates() = AppTestApp.testModeRoutes

    companion object {
        val executor = RouteFinder.executor
        val callbackExecutor = RouteFinder.callbackExecutor
    }
}
