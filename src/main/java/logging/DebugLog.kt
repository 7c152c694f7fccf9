/*
 * Writes each line to logcat at debug level under the tag DebugLog.
 */
package logging

import android.util.Log

object DebugLog {
    fun log(line: String) {
        Log.d("DebugLog", line)
    }
}
