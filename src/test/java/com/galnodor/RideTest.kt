/*
 * Checks the ride-starting actions of the main screen and the errors that stop them. The actions
 * are the fast ride, the where-to search, recent places and the QR code ride. The errors are an
 * origin outside every city, a pending cashback, an expired session, a blocked user and an
 * unreachable backend. readyAt launches at a point and waits for the origin's street before any
 * button is pressed, so each request carries a resolved origin. One test ends the session through
 * the backend's logout endpoint, outside the app, and another stops the backend around a single
 * tap.
 */
package com.galnodor

import android.content.DialogInterface
import android.widget.LinearLayout
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.models.OriginData
import com.galnodor.ui.account.LoginActivity
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.qrcoderide.QrCodeRideActivity
import com.galnodor.ui.riderequest.ConfirmActivity
import com.galnodor.ui.search.SearchActivity
import com.parse.ParseUser
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RideTest : AppTest() {

    /**
     * Defaults to the launch point and its street. toLabel is set before launch so the screen
     * starts with it off.
     */
    private fun readyAt(lat: Double = PAULISTA_LAT, lng: Double = PAULISTA_LNG, title: String = "Avenida Paulista"): MainActivity {
        setConfig("toLabel" to false)
        val activity = launch(at = location(lat, lng)).get()
        originTitle(map(activity), title)
        return activity
    }

    private fun fastRide(activity: MainActivity) = click(activity, R.id.fast_race_fab)

    @Test
    fun fastRideOpensTheRideRequestAndClosesTheMainScreen() {
        login()
        val activity = readyAt()
        fastRide(activity)
        val request = waitForStarted(activity)
        assertEquals(ConfirmActivity::class.java.name, request.component!!.className)
        // The request receives the launch latitude as its origin, and the main screen finishes
        // behind it.
        assertEquals(PAULISTA_LAT, request.getParcelableExtra<OriginData>("origin")!!.latLng!!.latitude, 1e-9)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun whereToOpensDestinationSearchFromTheOrigin() {
        login()
        val activity = readyAt()
        click(activity, R.id.btn_where_to)
        val search = waitForStarted(activity)
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertEquals("AUTOCOMPLETE_GOOGLE", search.getStringExtra("searchType"))
        assertEquals("Avenida Paulista", search.getParcelableExtra<OriginData>("origin")!!.placeName)
    }

    @Test
    fun recentPlaceRequestsARideThere() {
        // A destination row is inserted before launch, so the recent-places list has one entry to
        // show.
        AppRoomDatabase.getDatabase(app).openHelper.writableDatabase.execSQL(
            "INSERT INTO FavoriteDestiny (address, placeId, description) VALUES (?, ?, ?)",
            arrayOf("Rua Augusta, 500", "place-9", "Rua Augusta")
        )
        login()
        val activity = readyAt()
        val places = activity.findViewById<LinearLayout>(R.id.recent_places)
        waitUntil { places.childCount > 0 }
        places.getChildAt(0).performClick()
        val request = waitForStarted(activity)
        assertEquals(ConfirmActivity::class.java.name, request.component!!.className)
        // Tapping that entry sends it to the request as the destination, with its placeId kept.
        assertEquals("place-9", request.getParcelableExtra<OriginData>("destiny")!!.placeId)
    }

    @Test
    fun qrCodeButtonOpensTheQrCodeRide() {
        login()
        // hasStops is set before launch, and with it the QR code button is expected to be visible.
        setConfig("hasStops" to true)
        val activity = readyAt()
        assertTrue(visible(activity, R.id.qr_code_ride))
        click(activity, R.id.qr_code_ride)
        assertEquals(QrCodeRideActivity::class.java.name, waitForStarted(activity).component!!.className)
    }

    @Test
    fun originOutsideEveryCityBlocksTheRide() {
        login()
        val activity = readyAt(-23.4336, -45.0838, "Rua Guarani")
        // An origin outside every city is stored as an empty city id, and the fast ride is then
        // blocked.
        waitUntil { session().getString("cityId", null) == "" }
        fastRide(activity)
        waitForDialog(R.string.blocked_message)
    }

    @Test
    fun pendingCashbackOfAnUnverifiedClientStopsTheRide() {
        login("ana")
        setConfig("hasPendingCashback" to true)
        val activity = readyAt()
        // The signed-in header is awaited so that the user with the pending cashback has loaded
        // before the tap.
        waitUntil { visible(activity, R.id.menu_user_on) }
        fastRide(activity)
        waitForDialog(R.string.error_check)
    }

    @Test
    fun expiredSessionLogsOutAndAsksToLogInAgain() {
        login()
        val token = ParseUser.getCurrentUser().sessionToken
        val activity = readyAt()
        (URL("http://127.0.0.1:8137/parse/logout").openConnection() as HttpURLConnection).apply {
            // The session is ended through the backend's logout endpoint, outside the app, and a
            // 200 response confirms it before the tap.
            requestMethod = "POST"
            setRequestProperty("X-Parse-Application-Id", "galnodor")
            setRequestProperty("X-Parse-Session-Token", token)
            assertEquals(200, responseCode)
        }
        // The fast ride's session check finds the session invalid. Its dialog then leads to login,
        // and the header shows the signed-out state.
        fastRide(activity)
        waitForDialog(R.string.solicitamos_que_acesse_a_sua_conta_nova)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, waitForStarted(activity).component!!.className)
        assertTrue(visible(activity, R.id.menu_user_off))
    }

    @Test
    fun blockedUserIsToldAndSentToLogin() {
        login("joao")
        val activity = readyAt()
        fastRide(activity)
        // The "joao" user is blocked, so the fast ride shows the blocked message and its button
        // opens login.
        waitForDialog(R.string.user_blocked_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, waitForStarted(activity).component!!.className)
    }

    @Test
    fun unreachableBackendGivesTheNetworkErrorDialog() {
        login()
        val activity = readyAt()
        // The screen's start-up requests end first, so that the fast ride's session check is the
        // only one to fail: one left retrying would hold up that check (the user's fetches run in
        // turn) or the next tests' city lookups. The drivers' search first looks up the city, which
        // refreshes the user after the menu's refreshes, and stores the drivers' time last.
        waitUntil { session().getString("driversTime", null) != null }
        // The backend is stopped only at this point and is restarted in finally even if the wait
        // fails, so later tests find it running.
        stopBackend()
        try {
            fastRide(activity)
            // Parse retries a failed connection for up to about 30 s before giving up.
            waitForDialog(R.string.network_error, timeoutMs = 60000)
        } finally {
            startBackend()
        }
    }
}
