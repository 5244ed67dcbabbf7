/*
 * Drives the main screen with the broadcasts it reacts to and checks the dialog, screen or banner
 * that each one leads to. App intents go through broadcast and system intents go through
 * app.sendBroadcast. Each test launches the main activity, changes session or shadowed system
 * state where the case needs it, sends one intent and then waits on the main looper for the
 * result. Steps within a test share the running activity, the list of shown dialogs and the
 * Robolectric shadows of system services.
 */
package com.galnodor

import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.galnodor.models.NotificationData
import com.galnodor.ui.coupons.CouponsActivity
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.notification.NotificationActivity
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.utils.IntentKeys
import com.google.android.material.card.MaterialCardView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

class BroadcastTest : AppTest() {

    /**
     * Builds a new-notification intent with a fixed body text, so every dialog can be found by
     * that text while the title, link and coupon vary to choose what the positive button does.
     */
    private fun notify(title: String, link: String?, coupon: String?) = broadcast(
        Intent(MainActivity.ACTION_NEW_NOTIFICATION)
            .putExtra("notification", NotificationData(title, "Corridas com desconto", link, coupon))
    )

    @Test
    fun notificationDialogOpensItsLinkOrItsCouponOrCloses() {
        val activity = launch().get()
        // With both a link and a coupon, the button carries the promotion label and opens the
        // notification screen, so the link takes priority over the coupon.
        notify("Oferta", "https://galnodor.com.br/oferta", "CUPOM10")
        val link = waitForDialogText("Corridas com desconto").getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.descpromozao), link.text)
        link.performClick()
        assertEquals(NotificationActivity::class.java.name, waitForStarted(activity).component!!.className)
        // Without a link, the same button opens the coupons screen and passes the coupon as
        // "couponCode".
        notify("Oferta", null, "CUPOM10")
        waitForDialogText("Corridas com desconto").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("CUPOM10", waitForStarted(activity).also {
            assertEquals(CouponsActivity::class.java.name, it.component!!.className)
        }.getStringExtra("couponCode"))
        // With neither a link nor a coupon, the button is labelled close.
        notify("Oferta", null, null)
        assertEquals(app.getString(R.string.close),
            waitForDialogText("Corridas com desconto").getButton(DialogInterface.BUTTON_POSITIVE).text)
        // An empty title must show no dialog, so the count of shown dialogs stays the same across
        // the broadcast.
        val shown = ShadowDialog.getShownDialogs().size
        notify("", null, null)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun checkAppVersionBroadcastAsksAgainToUpdate() {
        // The minimum version is set so that launch shows the update prompt. After it is
        // dismissed, the version-check broadcast must bring it back.
        setConfig("minVersionCode" to 300)
        launch()
        waitForDialog(R.string.update_message).dismiss()
        broadcast(Intent(IntentKeys.CHECK_APP_VERSION))
        waitForDialog(R.string.update_message)
    }

    @Test
    fun rideInProgressBroadcastOpensTheRideScreen() {
        val activity = launch().get()
        // The intent carries no extras, so the ride is read from the session. That session has to
        // say in_progress before the broadcast is sent.
        session().edit().putString("rideId", "r3").putString("rideStatus", "in_progress").apply()
        broadcast(Intent(IntentKeys.RIDE_IN_PROGRESS))
        val ride = waitForStarted(activity)
        assertEquals(TrafficCorrida::class.java.name, ride.component!!.className)
        // The ride screen is marked as opened from a notification, and the main screen finishes
        // behind it.
        assertTrue(ride.getBooleanExtra(IntentKeys.FROM_NOTIFICATION, false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun airplaneModeShowsAndHidesTheBanner() {
        val activity = launch().get()
        // The system airplane-mode intent carries the new state in "state". idle lets the receiver
        // run on the main looper before the banner is read.
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true))
        idle()
        assertTrue(visible(activity, R.id.airplane_mode_container))
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false))
        idle()
        assertFalse(visible(activity, R.id.airplane_mode_container))
    }

    @Test
    fun losingTheConnectionShowsTheCardAndRegainingItTurnsItGreenThenHidesIt() {
        val activity = launch().get()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Sets the shadowed active network to Wi-Fi in the given state, then sends the
        // connectivity broadcast so the screen reads that state while it handles it.
        fun connection(state: NetworkInfo.State) {
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                null, ConnectivityManager.TYPE_WIFI, 0, true, state))
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            idle()
        }
        connection(NetworkInfo.State.DISCONNECTED)
        // The looper is advanced one second so that anything the screen posts with a delay has run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(visible(activity, R.id.no_internet_container))
        assertTrue(visible(activity, R.id.card_connection))
        assertTrue(visible(activity, R.id.card_connection_error))
        // On reconnection the card turns dark green and its error part hides, while the banner
        // stays until the animation ends.
        connection(NetworkInfo.State.CONNECTED)
        assertEquals(app.getColor(R.color.green_dark),
            activity.findViewById<MaterialCardView>(R.id.card_connection).cardBackgroundColor.defaultColor)
        assertFalse(visible(activity, R.id.card_connection_error))
        // The card says so until its animation ends, then the banner goes.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); !visible(activity, R.id.no_internet_container) }
    }

    @Test
    fun locationTurnedOffMeanwhileAsksToTurnItOn() {
        launch()
        // Location is switched off after launch, so the prompt can only come from the mode-changed
        // receiver and not from the start-up check.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        app.sendBroadcast(Intent(LocationManager.MODE_CHANGED_ACTION))
        idle()
        waitForDialog(R.string.location_disabled_message)
    }
}
