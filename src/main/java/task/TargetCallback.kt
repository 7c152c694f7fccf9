/*
 * Serves as both a background callable and an install listener, choosing its behavior by id.
 */
package task

import com.fm.openinstall.InstallData
import com.fm.openinstall.InstallListener
import java.util.concurrent.Callable
import org.json.JSONObject
import prod.apptest.com.AppTestApp
import speedtest.RouteFinder
import util.Common

class TargetCallback(val target: Any, val id: Int) : Callable<String?>, InstallListener {

    /**
     * Ids 20 and 21 run a RouteFinder search; all other ids give null.
     */
    override fun call() = if (id == 20 || id == 21) (target as RouteFinder).work() else null

    override fun onInstall(data: InstallData) {
        val code = JSONObject(data.json).optString("affiliateCode")
        // A missing key yields an empty string, which is ignored.
        if (id == 18 && Common.notEmpty(code)) AppTestApp.affiliateCode = code
    }
}
