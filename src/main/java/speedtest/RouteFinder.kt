/*
 * Probes candidate route addresses over HTTP and returns the one that answered fastest with a
 * status below 400. Candidates come from the global route list, or from the test-mode list in the
 * subclass. work then waits on the shared latch before returning.
 */
package speedtest

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import prod.apptest.com.AppTestApp
import task.TaskExecutors

open class RouteFinder(activity: Activity, private val latch: CountDownLatch) {

    private val activityRef = WeakReference(activity)

    fun obtainContext(): Activity? = activityRef.get()

    protected open fun candidates() = AppTestApp.routes

    fun work(): String? {
        var fastest: String? = null
        var fastestTime = Long.MAX_VALUE
        // Example: routes answering 200 after 600 ms, 500, refused, and 200 after 100 ms yield the
        // last one; an empty list gives null.
        for (route in candidates()) {
            val begin = System.nanoTime()
            val code = try {
                val connection = URL(route).openConnection() as HttpURLConnection
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                connection.responseCode
            } catch (e: Exception) {
                // Routes that can't be reached or that time out are skipped.
                continue
            }
            val time = System.nanoTime() - begin
            if (code < 400 && time < fastestTime) {
                fastest = route
                fastestTime = time
            }
        }
        latch.await()
        return fastest
    }

    companion object {
        val executor: Executor = TaskExecutors.DEFAULT
        val callbackExecutor = Executor { Handler(Looper.getMainLooper()).post(it) }
    }
}

class TestModeRouteFinder(activity: Activity, latch: CountDownLatch) : RouteFinder(activity, latch) {

    override fun candidates() = AppTestApp.testModeRoutes

    companion object {
        /**
         * Re-exposed so callers can name them through TestModeRouteFinder, since a subclass name
         * doesn't reach its parent's companion members.
         */
        val executor = RouteFinder.executor
        val callbackExecutor = RouteFinder.callbackExecutor
    }
}
