/*
 * Tracks the device location through LocationManager and turns coordinates into an address through
 * the platform Geocoder. init must run first, since every LocationManager access goes through the
 * stored application context. startLocationUpdates and stopLocationUpdates pair each callbacks
 * object with one platform listener. Each real fix becomes the last location that getLastLocation
 * returns first. checkLocationSettings keeps one location prompt at a time, tied to the activity
 * that shows it.
 */
package com.galnodor.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.galnodor.R
import java.io.IOException
import java.util.Locale

/**
 * The device location, from Android's LocationManager, and reverse geocoding through the
 * platform Geocoder.
 */
object GeocodingRepository {

    /**
     * Both hooks run on the main thread, because updates are requested on the main looper.
     */
    interface LocationCallbacks {
        fun onLocationUpdated(latitude: Double, longitude: Double, speed: Float)
        fun onMockLocationDetected()
    }

    class Tracker(private val context: Context) {

        /** The first address the platform Geocoder finds at the point, or null. */
        fun reverseGeocode(latitude: Double, longitude: Double): Address? {
            // Asks for at most one result; an IOException, such as a failed lookup service, is
            // recorded and gives null.
            return try {
                Geocoder(context, Locale.getDefault())
                    .getFromLocation(latitude, longitude, 1)?.firstOrNull()
            } catch (e: IOException) {
                Analytics.recordException(e)
                null
            }
        }
    }

    /**
     * Updates come no more often than every 5000 ms, and only after a move of 10 m.
     */
    private const val MIN_TIME_MS = 5000L
    private const val MIN_DISTANCE_M = 10f
    private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

    /**
     * Set by init; reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    lateinit var tracker: Tracker
        private set

    /**
     * Written by the listener on the main thread and may be read from other threads, so reads see
     * the latest fix.
     */
    @Volatile
    private var lastLocation: Location? = null
    /**
     * Holds one platform listener per callbacks object, so stopLocationUpdates can find and remove
     * the one that was registered.
     */
    private val listeners = HashMap<LocationCallbacks, LocationListener>()

    private val locationManager: LocationManager
        get() = context.getSystemService(LocationManager::class.java)

    fun init(context: Context) {
        this.context = context.applicationContext
        tracker = Tracker(this.context)
    }

    /** The last location given to the app, else the newest one the system knows. */
    @SuppressLint("MissingPermission")
    fun getLastLocation(): Location? {
        return lastLocation ?: try {
            // Of the GPS and network fixes the system holds, the one with the larger time wins; a
            // missing location permission throws SecurityException, which gives null.
            PROVIDERS.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }

    fun updateLocation(context: Context, location: Location) {
        lastLocation = location
    }

    /** A mock location is reported through onMockLocationDetected and is not used. */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates(callbacks: LocationCallbacks) {
        // Dropping any earlier listener first means a second start for the same callbacks doesn't
        // leave two listeners running.
        stopLocationUpdates(callbacks)

        val listener = LocationListener { location ->
            val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                location.isMock
            } else {
                @Suppress("DEPRECATION")
                location.isFromMockProvider
            }

            if (mock) {
                callbacks.onMockLocationDetected()
            } else {
                lastLocation = location
                callbacks.onLocationUpdated(location.latitude, location.longitude, location.speed)
            }
        }

        listeners[callbacks] = listener
        // Providers the device lacks are skipped, and one listener serves both GPS and network.
        PROVIDERS.filter { locationManager.allProviders.contains(it) }.forEach {
            locationManager.requestLocationUpdates(
                it, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper()
            )
        }
    }

    fun stopLocationUpdates(callbacks: LocationCallbacks) {
        listeners.remove(callbacks)?.let { locationManager.removeUpdates(it) }
    }

    private var locationPrompt: AlertDialog? = null

    /**
     * Asks to turn location on when it is off, unless the screen already shows that prompt. Once
     * location is on, the screen's prompt is closed.
     */
    fun checkLocationSettings(activity: Activity) {
        if (LocationManagerCompat.isLocationEnabled(locationManager)) {
            // A prompt owned by another activity is left alone.
            locationPrompt?.takeIf { it.ownerActivity === activity }?.dismiss()
            return
        }
        if (locationPrompt?.run { isShowing && ownerActivity === activity } == true) return

        locationPrompt = AlertDialog.Builder(activity)
            .setTitle(R.string.location_disabled_title)
            .setMessage(R.string.location_disabled_message)
            .setPositiveButton(R.string.settings) { _, _ ->
                activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
            .apply { setOwnerActivity(activity) }
    }
}
