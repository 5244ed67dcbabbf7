/*
 * Checks the main screen's start-up and lifecycle. It covers the map, the home sheet and the
 * hidden drawer after launch, the schedule redirect that must happen only once, and the promotion
 * and client kept across recreation. It also checks that pausing and destroying release location
 * updates and dialogs. Recreation and lifecycle steps go through the Robolectric controller, so
 * the same activity is rebuilt with its saved state.
 */
package com.galnodor

import android.content.Intent
import android.location.LocationManager
import android.view.View
import com.galnodor.ui.home.HomeFragment
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.riderequest.ConfirmActivity
import com.galnodor.ui.schedule.RideScheduleActivity
import com.galnodor.utils.IntentKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {

    @Test
    fun launchShowsMapBottomSheetWithHomeAndClosedDrawer() {
        val activity = launch().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.map) != null)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.home_fragment) is HomeFragment)
        val menu = activity.findViewById<View>(R.id.nav_menu)
        assertTrue(menu.width > 0)
        // A closed drawer sits fully off-screen to the left, shifted by its measured width. That
        // width must be non-zero for the check to mean anything.
        assertEquals(-menu.width.toFloat(), menu.translationX)
    }

    @Test
    fun scheduledLaunchOpensTheScheduleOnceNotAgainAfterRecreation() {
        val controller = launch(Intent(app, MainActivity::class.java).putExtra("wasScheduled", true))
        assertEquals(RideScheduleActivity::class.java.name, waitForStarted(controller.get()).component!!.className)
        // The recreated activity keeps the same intent with "wasScheduled", yet the schedule must
        // not be started a second time.
        controller.recreate()
        idle()
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun clientAndPromotionAreKeptAcrossRecreation() {
        login()
        val controller = launch()
        // Dragging the map shows the promotion dialog, which proves the promotion had loaded
        // before recreation.
        drag(controller.get())
        waitForDialog(R.string.promotion_addresses, "Av. Paulista, 1578\nAv. Paulista, 2000").dismiss()
        controller.recreate()
        idle()
        val activity = controller.get()
        originTitle(map(activity), "Avenida Paulista")
        // After recreation the fast ride must still carry promotion "p1" and client "u1".
        click(activity, R.id.fast_race_fab)
        val request = waitForStarted(activity)
        assertEquals(ConfirmActivity::class.java.name, request.component!!.className)
        assertEquals("p1", request.getStringExtra(IntentKeys.KEY_PROMO_OBJ_ID))
        assertEquals("u1", request.getStringExtra(IntentKeys.KEY_CLIENT_ID))
    }

    @Test
    fun pauseStopsLocationUpdatesAndDestroyDismissesDialogs() {
        setConfig("minVersionCode" to 300)
        val controller = launch()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Location listeners are registered while the screen is resumed, and all of them must be
        // gone after pause.
        assertFalse(locations.getLocationUpdateListeners().isEmpty())
        val dialog = waitForDialog(R.string.update_message)
        controller.pause()
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
        // Destroying the activity must also dismiss the update dialog it showed.
        controller.stop().destroy()
        assertFalse(dialog.isShowing)
    }
}
