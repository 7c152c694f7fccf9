package base

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class LoadingDialog(context: Context) : Dialog(context) {

    // 0 loading, 2 succeeded
    var status = 0L
    var message: String? = null
    var drawDynamic = true
    val messageView = TextView(context)
    val progressView = ProgressView(context)
    val ticker = Chronometer(context)

    init {
        setCancelable(false)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        listOf(progressView, messageView, ticker).forEach(layout::addView)
        setContentView(layout)
    }

    fun start() {
        status = 0L
        reset()
        progressView.setDrawDynamic(drawDynamic)
        progressView.visibility = View.VISIBLE
        ticker.start()
        show()
    }

    fun reset() {
        messageView.visibility = View.GONE
        progressView.visibility = View.GONE
        drawDynamic = status == 0L
    }

    class ProgressView(context: Context) : ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal) {
        fun setDrawDynamic(dynamic: Boolean) {
            isIndeterminate = dynamic
            if (!dynamic) progress = max
        }
    }
}
