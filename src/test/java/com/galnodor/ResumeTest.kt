/*
 * Checks what the main screen does on start-up from saved state. Depending on session keys it
 * forwards to the ride, payment or ride-request screen. It shows the last ride's cashback once,
 * asks for updates, permission and location, and restores ride state from the Room database.
 * Session keys and database rows are written before launch, so start-up finds them on its first
 * read. Pause and resume are driven through the controller to check that prompts are not repeated.
 */
package com.galnodor

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.view.View
import com.galnodor.core.RideStateManager
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.ui.permissions.PermissionActivity
import com.galnodor.ui.pix.PixActivity
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.ui.riderequest.ConfirmActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ResumeTest : AppTest() {

    /**
     * Writes every pair as a string in one edit, launches, and returns the class name of the first
     * screen started, so each resume case needs only one assertion.
     */
    private fun startedFrom(vararg session: Pair<String, String>): String {
        session().edit().apply { session.forEach { putString(it.first, it.second) } }.apply()
        val activity = launch().get()
        return waitForStarted(activity).component!!.className
    }

    @Test
    fun rideInProgressOpensTheRideScreen() {
        assertEquals(TrafficCorrida::class.java.name, startedFrom("rideId" to "r1", "rideStatus" to "in_progress"))
    }

    @Test
    fun unclosedLastRideOpensItsPayment() {
        // A lastRideId with no closed status leads to the payment screen.
        assertEquals(PixActivity::class.java.name, startedFrom("lastRideId" to "r7"))
    }

    @Test
    fun pendingRideReopensTheRideRequest() {
        assertEquals(ConfirmActivity::class.java.name, startedFrom("pendingRide" to "p1"))
    }

    @Test
    fun lastRideCashbackIsShownOncePerRide() {
        // With a closed status, a cashback of 7.5 is shown as currency with a comma and a no-break
        // space, so 7.5 reads as R$ 7,50.
        session().edit().putString("lastRideId", "r8").putString("rideStatus", "closed")
            .putFloat("lastRideCashback", 7.5f).apply()
        val controller = launch()
        val message = app.getString(R.string.voce)
        waitForDialog(R.string.sucesso_corrida_gratis_indicacao, "R$\u00a07,50", message)
        // Pausing and resuming must not show the cashback again, so exactly one shown dialog
        // mentions 7,50.
        controller.pause().resume()
        idle()
        assertEquals(1, ShadowDialog.getShownDialogs().count {
            shadowOf(it as android.app.AlertDialog).message.toString().contains("7,50")
        })
    }

    @Test
    fun versionBelowMinimumAsksToUpdateWithLaterUnlessReminder() {
        setConfig("minVersionCode" to 300)
        val dialog = launch().let { waitForDialog(R.string.update_message) }
        // In the default mode the update dialog offers the later button, and in reminder mode that
        // button is gone.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.dismiss()
        setConfig("updateMode" to "reminder")
        val reminder = launch().let { waitForDialog(R.string.update_message) }
        assertEquals(View.GONE, reminder.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun missingPermissionIsRequestedThenThePermissionScreenShows() {
        // Without the permission, the first launch requests fine location and a second launch
        // opens the permission screen.
        val activity = launch(permission = false).get()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        val again = launch(permission = false).get()
        assertEquals(PermissionActivity::class.java.name, waitForStarted(again).component!!.className)
    }

    @Test
    fun rideStateIsRestoredFromTheDatabase() {
        // The state row goes straight into the table, so the manager can only reach "closed" by
        // reading it back from the table.
        AppRoomDatabase.getDatabase(app).openHelper.writableDatabase
            .execSQL("INSERT OR REPLACE INTO RideState (rideId, status) VALUES (?, ?)", arrayOf("r5", "closed"))
        session().edit().putString("lastRideId", "r5").apply()
        launch()
        waitUntil { RideStateManager.getInstance().state?.status == "closed" }
    }

    @Test
    fun locationTurnedOffAsksToTurnItOnWithOnePromptAtATime() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val controller = launch()
        val message = app.getString(R.string.location_disabled_message)
        // The prompt shows on launch. Pause, resume and another mode broadcast must not stack a
        // second one, and turning location on must close it.
        waitForDialogText(message)
        controller.pause().resume()
        app.sendBroadcast(Intent(LocationManager.MODE_CHANGED_ACTION))
        idle()
        fun prompts() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .count { it.isShowing && shadowOf(it).message.toString() == message }
        assertEquals(1, prompts())
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        app.sendBroadcast(Intent(LocationManager.MODE_CHANGED_ACTION))
        idle()
        assertEquals(0, prompts())
    }
}
