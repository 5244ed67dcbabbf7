package com.galnodor.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.view.View
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt

val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.GONE
}

/** Shows the view after a short delay, so a brief change does not flash it. */
fun View.delayedVisible(delayMillis: Long = 1000L) {
    postDelayed({ visible() }, delayMillis)
}

fun Activity.openEmailApp(email: String) {
    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
}

/** Runs the block on the UI thread while the activity is alive. */
fun Activity.runWithContext(block: (Context) -> Unit) {
    runOnUiThread {
        if (!isFinishing && !isDestroyed) {
            block(this)
        }
    }
}

/** The amount in Brazilian reais, e.g. R$ 12,50. */
fun Double.toCurrency(context: Context): String =
    NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(this)
