// Stand-in for the OpenInstall install-attribution service (served by no registry): empty install data.
package com.fm.openinstall

import android.content.Context
import android.os.Handler
import android.os.Looper

object OpenInstall {
    var context: Context? = null

    fun init(context: Context) {
        this.context = context
    }

    fun getInstall(listener: InstallListener) {
        Handler(Looper.getMainLooper()).post { listener.onInstall(InstallData("{}")) }
    }
}

class InstallData(val json: String)

fun interface InstallListener {
    fun onInstall(data: InstallData)
}
