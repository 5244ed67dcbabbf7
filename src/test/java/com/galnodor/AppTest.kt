/*
 * Base class for Robolectric tests of MainActivity against a local Parse-style server run from a
 * Python script. Before each test it makes sure the server is running, logs out and fetches the
 * Parse config. After each test it destroys every activity it launched and restores changed config
 * keys from the data file. Helpers launch the screen with permissions and a location, run the main
 * looper, and poll until dialogs, started activities or markers appear.
 */
package com.galnodor

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galnodor.core.GeocodingRepository
import com.galnodor.ui.main.MainActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.parse.ParseConfig
import com.parse.ParseUser
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Runs the app under Robolectric against the backend stand-in in stubs/backend. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /**
         * The default device location used by location() and launch().
         */
        const val PAULISTA_LAT = -23.5615
        const val PAULISTA_LNG = -46.6560
        private const val BACKEND = "http://127.0.0.1:8137"
        /**
         * Config values read from stubs/backend/data.json when the class loads; closeActivities
         * uses them to put changed keys back.
         */
        private val defaults = JSONObject(File("stubs/backend/data.json").readText()).getJSONObject("config")

        /**
         * Set only when this JVM started the server; stays null if one was already listening.
         */
        private var backend: Process? = null

        /** Starts the backend stand-in, once for the whole run. */
        fun startBackend() {
            // A successful connect means a server already listens on port 8137, so it is reused
            // and none is started.
            if (runCatching { Socket("127.0.0.1", 8137).close() }.isSuccess) return
            val process = ProcessBuilder("python3", "stubs/backend/server.py").redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader()
            // Blocks until the server prints its first line, so no request is sent before it
            // writes anything.
            output.readLine()
            // Keeps draining output so the child process cannot block on a full pipe.
            Thread { output.forEachLine { } }.start()
            // Ends the server when the JVM exits, even if stopBackend is never called.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            backend = process
        }

        fun stopBackend() {
            backend?.destroy()
            // Waits for the process to exit so the port is released before returning.
            backend?.waitFor()
        }
    }

    val app: MobAppsApplication get() = RuntimeEnvironment.getApplication() as MobAppsApplication
    /**
     * Every controller launch() creates, so teardown can destroy the ones still alive.
     */
    private val controllers = ArrayList<ActivityController<MainActivity>>()
    /**
     * Config keys changed by setConfig during the current test.
     */
    private val changedConfig = HashSet<String>()

    @Before
    fun setUpBackend() {
        startBackend()
        // Each test starts signed out, with the server's current config fetched into the SDK.
        ParseUser.logOut()
        ParseConfig.get()
    }

    @After
    fun closeActivities() {
        // Runs pause, stop and destroy in lifecycle order, skipping activities the test already
        // destroyed.
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // Writes each changed key back with its value from data.json; defaults.get throws
        // JSONException for a key missing there.
        if (changedConfig.isNotEmpty()) setConfig(*changedConfig.map { it to defaults.get(it) }.toTypedArray())
        // Runs tasks posted during teardown so they do not spill into the next test.
        idle()
    }

    fun login(username: String = "maria") {
        // Logs in synchronously with the fixed password shared by the test users.
        ParseUser.logIn(username, "senha123")
    }

    /** Changes the backend's Parse config (as its dashboard does) and fetches it into the app. */
    fun setConfig(vararg params: Pair<String, Any>) {
        // Writes to the server directly with the master key, then refetches so the app sees the
        // new values.
        val connection = URL("$BACKEND/parse/config").openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("X-Parse-Application-Id", "galnodor")
        connection.setRequestProperty("X-Parse-Master-Key", "galnodor-master")
        // The body is {"params": {...}} built from the pairs; for a duplicate key the last pair
        // wins.
        connection.outputStream.use { it.write(JSONObject().put("params", JSONObject(params.toMap())).toString().toByteArray()) }
        // Fails the test if the server does not answer 200.
        assertEquals(200, connection.responseCode)
        // Recorded only after success, so teardown resets only what actually changed.
        changedConfig += params.map { it.first }
        ParseConfig.get()
    }

    /** Whether the backend still takes the session token. */
    fun backendAccepts(token: String): Boolean {
        val connection = URL("$BACKEND/parse/users/me").openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Parse-Application-Id", "galnodor")
        connection.setRequestProperty("X-Parse-Session-Token", token)
        // Any status other than 200 counts as not accepted.
        return connection.responseCode == 200
    }

    fun location(lat: Double = PAULISTA_LAT, lng: Double = PAULISTA_LNG) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        // Both timestamps are set to now so the fix is fresh and has the fields Android's Location
        // needs to be complete.
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Starts the app's launcher screen with location permission and a device location given. */
    fun launch(intent: Intent? = null, permission: Boolean = true, at: Location? = location()): ActivityController<MainActivity> {
        if (permission) {
            // Granted on the shadow application so the activity's permission checks pass.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // Passing at = null skips updateLocation, so the app starts without this fix.
        at?.let { GeocodingRepository.updateLocation(app, it) }
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        controllers += controller
        // setup() runs create, start, postCreate, resume and visible; idle() then runs what those
        // steps posted.
        return controller.setup().also { idle() }
    }

    fun map(activity: MainActivity): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // getMapAsync delivers the map in a posted task, so the looper must run before map is
        // read; the !! throws if it never arrived.
        idle()
        return map!!
    }

    /**
     * Runs every task now due on Robolectric's paused main looper, which does not run them on its
     * own.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main thread run until the condition holds (background work posts back to it). */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Work on other threads posts back to the main looper, so each round runs the looper and
        // sleeps 10 ms. check throws IllegalStateException after timeoutMs, 10 s by default.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            idle()
            Thread.sleep(10)
        }
    }

    fun waitForStarted(activity: MainActivity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so successive calls yield started
        // activities in order.
        waitUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    /** The shown dialog whose message holds that text. */
    fun waitForDialog(message: Int, vararg args: Any, timeoutMs: Long = 10000) =
        waitForDialogText(app.getString(message, *args), timeoutMs)

    fun waitForDialogText(text: String, timeoutMs: Long = 10000): AlertDialog {
        var shown: AlertDialog? = null
        waitUntil(timeoutMs) {
            // Picks the last shown AlertDialog still open whose message contains the text. The
            // match is on a substring, so a short text can match a longer message.
            shown = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .lastOrNull { it.isShowing && shadowOf(it).message.toString().contains(text) }
            shown != null
        }
        return shown!!
    }

    fun broadcast(intent: Intent) {
        // Reaches only receivers registered with the app's LocalBroadcastManager; idle() runs
        // their onReceive.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent)
        idle()
    }

    fun session(): SharedPreferences = app.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * False for both INVISIBLE and GONE.
     */
    fun visible(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** The origin marker once it has its resolved title. */
    fun originTitle(map: GoogleMap, title: String) = waitUntil { map.markers.any { it.title == title } }

    /** Drags the map with a finger, as a user moves it. */
    fun drag(activity: MainActivity) {
        val view = activity.supportFragmentManager.findFragmentById(R.id.map)!!.requireView()
        val now = SystemClock.uptimeMillis()
        // A 200-pixel horizontal drag at y 400, from x 100 to 300, with one timestamp for the down
        // event and every move.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)
            .forEach { (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 400f, 0)) }
        idle()
    }

    fun click(activity: MainActivity, id: Int) {
        // performClick runs the click listener synchronously; idle() then runs anything it posted.
        activity.findViewById<View>(id).performClick()
        idle()
    }
}
