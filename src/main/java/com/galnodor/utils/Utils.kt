/*
 * Collects small helpers with no state shared between them. These are string constants for intent
 * extras, wrappers for threads and timers, lookups on the device and the app, and conversions for
 * links and the backend's vehicle codes.
 */
package com.galnodor.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.galnodor.models.Driver
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keys for intent extras; the sender and the receiver must use the same string.
 */
object IntentKeys {
    const val CHECK_APP_VERSION = "CHECK_APP_VERSION"
    const val RIDE_IN_PROGRESS = "RIDE_IN_PROGRESS"
    const val FROM_NOTIFICATION = "fromNotification"
    const val KEY_CLIENT_ID = "clientId"
    const val KEY_PROMO_OBJ_ID = "promotionObjectId"
    const val IS_RIDE_REQUEST = "isRideRequest"
    const val AUTO_START = "autoStart"
}

object CoroutineUtils {

    /**
     * Suspends the caller until block has run on the main dispatcher; HomeFragment uses it to draw
     * database results.
     */
    suspend fun runOnMain(block: () -> Unit) = withContext(Dispatchers.Main) { block() }

    /** Whether the given seconds have passed since the time in milliseconds. */
    fun timeElapsed(seconds: Int, since: Long): Boolean =
        System.currentTimeMillis() - since >= seconds * 1000L
}

/**
 * Declared as a fun interface so a lambda can be passed, as HomeFragment does.
 */
fun interface CameraIdleListener {
    fun onIdle()
}

/**
 * Adapts a lambda to the abstract TimerTask so it can be scheduled on a java.util.Timer.
 */
class LambdaTimerTask(private val block: () -> Unit) : TimerTask() {
    override fun run() = block()
}

/**
 * heightPercent takes a fraction, not a percent: 0.5 on a screen 2000 pixels tall gives 1000.
 */
class ScreenUtils(private val context: Context) {
    fun heightPercent(percent: Double): Int =
        (context.resources.displayMetrics.heightPixels * percent).toInt()
}

object AppInfo {
    fun getAppName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()
}

object WhatsAppHelper {
    /** Opens a WhatsApp chat with the number, with the message typed in when given. */
    fun sendMessage(activity: Activity, phone: String, message: String?) {
        // The message is URL-encoded; with no message the link has no query.
        val text = message?.let { "?text=" + Uri.encode(it) } ?: ""
        // Non-digits are dropped, e.g. "+1 (555) 010-0000" becomes 15550100000.
        val uri = Uri.parse("https://wa.me/" + phone.filter { it.isDigit() } + text)
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}

object MessageUtils {
    /** The backend's vehicle code: 1 bicycle, 7 motorcycle, 4 car. */
    fun vehicleCode(driver: Driver): Int = when (Driver.vehicleTypeOf(driver.vehicleType)) {
        Driver.VehicleType.Bicycle -> 1
        Driver.VehicleType.Motorcycle -> 7
        else -> 4
    }
}
