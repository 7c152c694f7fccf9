/*
 * Sets up process-wide state at startup: a static instance, the app preferences, the toast helper,
 * and an advertising id fetched on a worker thread. The companion holds the route lists and flags
 * that other code and the tests read and set.
 */
package prod.apptest.com

import android.app.Application
import android.content.SharedPreferences
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.hjq.toast.ToastUtils

class AppTestApp : Application() {

    var sp: SharedPreferences? = null
    @Volatile private var gaid: String? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        sp = getSharedPreferences("app", MODE_PRIVATE)
        ToastUtils.init(this)
        Thread { gaid = runCatching { AdvertisingIdClient.getAdvertisingIdInfo(this).id }.getOrNull() }.start()
    }

    /**
     * Gives "0" until the fetch finishes, and for good if the fetch failed.
     */
    fun readGaid() = gaid ?: "0"

    companion object {
        var instance: AppTestApp? = null
        const val savedUrlKey = "savedUrl"
        const val savedTimeKey = "savedTime"
        var testMode = false
        var openInstallFlag = "1"
        var affiliateCode: String? = null
        var fbPixelId: String? = null
        var tid: String? = null
        var snowBallAppId: String? = null
        var routes = listOf<String>()
        var testModeRoutes = listOf<String>()
    }
}
