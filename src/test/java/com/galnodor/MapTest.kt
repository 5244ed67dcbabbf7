/*
 * Checks the map on the main screen: the origin marker named after the resolved street, the driver
 * markers around it, when drivers and the city are looked up again as the user moves, and the
 * origin error far from any place. OriginTest covers changing the origin through search, the city
 * promotion and the mock-location banner. Markers with a title are the origin and markers without
 * one are drivers, and every test tells them apart this way. Moves are simulated through the
 * shadowed location manager. The tests poll the markers because lookups finish after the calls
 * that start them.
 */
package com.galnodor

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.galnodor.models.OriginData
import com.galnodor.ui.coupons.CouponsDescriptionActivity
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.search.SearchActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MapTest : AppTest() {

    @Test
    fun originMarkerAtTheLocationWithTheResolvedStreetAndCameraThere() {
        val activity = launch().get()
        val map = map(activity)
        // Polling is needed because the street is resolved after launch. single then requires
        // exactly one titled marker.
        waitUntil { map.markers.any { it.title != null } }
        val origin = map.markers.single { it.title != null }
        assertEquals("Avenida Paulista", origin.title)
        assertEquals(PAULISTA_LAT, origin.position!!.latitude, 1e-9)
        assertEquals(PAULISTA_LAT, map.cameraTarget!!.latitude, 1e-9)
    }

    @Test
    fun driversNearTheOriginBecomeMarkers() {
        val activity = launch().get()
        val map = map(activity)
        // Three driver markers are expected around the default launch point.
        waitUntil { map.markers.count { it.title == null } == 3 }
    }

    @Test
    fun driversAreSearchedAgainOnlyPast5KmAndTheCityAgainPast25Km() {
        login()
        val activity = launch().get()
        val map = map(activity)
        // Drivers are compared by marker id, so a new search that creates new markers shows up as
        // a change even when the count stays the same.
        fun drivers() = map.markers.filter { it.title == null }.map { it.id }
        fun moveTo(lat: Double, lng: Double) {
            // The looper is advanced six seconds before each move, then the test waits until the
            // origin marker reaches the new latitude.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location(lat, lng))
            waitUntil { map.markers.any { it.title != null && it.position!!.latitude == lat } }
        }
        waitUntil { drivers().size == 3 }
        val first = drivers()
        // This first move stays within 5 km, so the same drivers must remain. The sleep and idle
        // give an unwanted search time to show.
        moveTo(-23.5660, -46.6600)
        Thread.sleep(500)
        idle()
        assertEquals(first, drivers())
        // This move passes 5 km but not 25 km, so drivers are searched again while the city stays
        // "c1".
        moveTo(-23.6080, -46.6950)
        waitUntil { drivers().isNotEmpty() && drivers().none { it in first } }
        assertEquals("c1", session().getString("cityId", null))
        // Moving well past 25 km to the other city must make the city lookup store "c2".
        moveTo(-22.9711, -43.1822)
        waitUntil { session().getString("cityId", null) == "c2" }
    }

    @Test
    fun placeKnownOnlyByItsDisplayNameStillNamesTheOrigin() {
        // The origin is named here from the place's display name alone, with no street.
        originTitle(map(launch(at = location(-16.8027, -180.0)).get()), "Linha Internacional de Data")
    }

    @Test
    fun simulatedDriversOffTheMapLeaveTheRealOnesShown() {
        // Twenty simulated drivers are asked for, but only one driver marker is expected because
        // those off the map are not shown.
        setConfig("isServiceEnabled" to true, "driverCount" to 20)
        val map = map(launch(at = location(-16.8027, -180.0)).get())
        waitUntil { map.markers.count { it.title == null } == 1 }
    }

    @Test
    fun pointFarFromEveryPlaceGivesOriginError() {
        // This point is far from every place, so the only expected outcome is the origin-error
        // toast.
        launch(at = location(0.5, 0.5))
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.origin_error), ShadowToast.getTextOfLatestToast())
    }
}

/**
 * Each test moves the origin away from the launch point through the search screen, or through a
 * mock fix, and checks what follows: the city, the way back with the my-location button, the
 * promotion and the mock-location banner.
 */
class OriginTest : AppTest() {

    /**
     * Only the coordinates are set, so the new origin's street name has to come from the app's own
     * lookup.
     */
    private val copacabana = OriginData().apply { latLng = LatLng(-22.9712, -43.1823) }

    /** Taps the origin marker and picks Copacabana in the search screen. */
    private fun searchOrigin(activity: MainActivity, map: GoogleMap) {
        originTitle(map, "Avenida Paulista")
        map.performMarkerClick(map.markers.single { it.title == "Avenida Paulista" })
        val search = waitForStarted(activity)
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        // The search result is delivered as the activity result for that exact started intent.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, Intent().putExtra("origin", copacabana))
        originTitle(map, "Avenida Atlântica")
    }

    @Test
    fun tappingTheOriginMarkerSearchesANewOriginInItsCity() {
        login()
        val activity = launch().get()
        searchOrigin(activity, map(activity))
        // The new origin lies in the other city, so the stored city id must become "c2".
        waitUntil { session().getString("cityId", null) == "c2" }
    }

    @Test
    fun myLocationButtonBringsTheOriginBack() {
        login()
        val activity = launch().get()
        val map = map(activity)
        searchOrigin(activity, map)
        click(activity, R.id.btn_my_location)
        originTitle(map, "Avenida Paulista")
        assertEquals(PAULISTA_LAT, map.cameraTarget!!.latitude, 1e-9)
    }

    @Test
    fun cityPromotionOpensItsDialogOnceTheUserMovesTheMapAndPaymentMethodsAreSaved() {
        login()
        val activity = launch().get()
        originTitle(map(activity), "Avenida Paulista")
        idle()
        // The sleep between idles gives a payment-methods fetch time to run. None may be saved
        // before the map is dragged.
        Thread.sleep(1000)
        idle()
        assertNull(session().getStringSet("paymentMethods", null))
        drag(activity)
        val dialog = waitForDialog(R.string.promotion_addresses, "Av. Paulista, 1578\nAv. Paulista, 2000")
        // The payment methods are saved as a set when the promotion dialog shows, and its positive
        // button opens the coupon description.
        assertEquals(setOf("cash", "pix"), session().getStringSet("paymentMethods", null))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(CouponsDescriptionActivity::class.java.name, waitForStarted(activity).component!!.className)
    }

    @Test
    fun mockLocationShowsTheBannerExceptForTheDefaultClient() {
        val mock = location(-23.57, -46.64).apply { isMock = true }
        // The "padrao" client must not see the banner, and the sleep leaves time for it to appear
        // wrongly.
        login("padrao")
        val default = launch().get()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(mock)
        idle()
        Thread.sleep(500)
        idle()
        assertFalse(visible(default, R.id.mock_location_mode_container))
        login()
        val activity = launch().get()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(mock)
        waitUntil { visible(activity, R.id.mock_location_mode_container) }
        // The banner's button leads to the developer settings.
        click(activity, R.id.btn_developer_settings)
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, waitForStarted(activity).action)
    }
}
