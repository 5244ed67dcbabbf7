package com.galnodor

import com.galnodor.ui.search.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class MapTest : AppTest() {

    @Test
    fun originMarkerAtTheLocationWithTheResolvedStreetAndCameraThere() {
        val activity = launch().get()
        val map = map(activity)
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
        waitUntil { map.markers.count { it.title == null } == 3 }
    }

    @Test
    fun pointFarFromEveryPlaceGivesOriginError() {
        launch(at = location(0.5, 0.5))
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.origin_error), ShadowToast.getTextOfLatestToast())
    }
}
