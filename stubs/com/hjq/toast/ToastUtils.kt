// Stand-in for the com.hjq.toast library, which no registry serves: each text as a short Toast.
package com.hjq.toast

import android.app.Application
import android.widget.Toast

object ToastUtils {
    private var application: Application? = null

    fun init(application: Application) {
        this.application = application
    }

    fun show(text: CharSequence?) = Toast.makeText(application, text, Toast.LENGTH_SHORT).show()
}
