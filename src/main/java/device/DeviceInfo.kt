/*
 * Gives the device a random nine-digit user id on first run, stores it, and reuses the stored id
 * on every later construction.
 */
package device

import android.content.Context

class DeviceInfo(context: Context) {
    init {
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        userId = prefs.getLong("userId", (100000000L..999999999L).random())
        prefs.edit().putLong("userId", userId).apply()
    }

    companion object {
        var userId = 0L
    }
}
