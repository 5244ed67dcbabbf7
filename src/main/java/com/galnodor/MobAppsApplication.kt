package com.galnodor

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.galnodor.core.Analytics
import com.galnodor.core.EventBus
import com.galnodor.core.GeocodingRepository
import com.galnodor.data.SessionManager
import com.galnodor.models.Promotion
import com.galnodor.services.connect.ApiClient
import com.parse.Parse
import com.parse.ParseConfig
import com.parse.ParseObject
import com.parse.ParseUser

class MobAppsApplication : Application() {

    private companion object {
        var parseReady = false
    }

    lateinit var sessionManager: SessionManager
        private set

    /**
     * Hands the system's airplane-mode, connectivity and location-mode changes to the registered
     * presenters. The sticky connectivity broadcast delivered on registration counts as forced.
     */
    private val systemReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_AIRPLANE_MODE_CHANGED ->
                    EventBus.airplaneModeChanged(intent.getBooleanExtra("state", false))

                ConnectivityManager.CONNECTIVITY_ACTION -> {
                    val connectivity = getSystemService(ConnectivityManager::class.java)
                    val connected = connectivity.activeNetworkInfo?.isConnected == true
                    EventBus.screenVisible(connected, isInitialStickyBroadcast)
                }

                LocationManager.MODE_CHANGED_ACTION -> {
                    val location = getSystemService(LocationManager::class.java)
                    EventBus.locationModeChanged(
                        LocationManagerCompat.isLocationEnabled(location), isInitialStickyBroadcast
                    )
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        sessionManager = SessionManager(this)

        // Parse keeps its setup for the whole process, so it is set up once.
        if (!parseReady) {
            ParseObject.registerSubclass(Promotion::class.java)
            Parse.initialize(
                Parse.Configuration.Builder(this)
                    .applicationId(getString(R.string.parse_app_id))
                    .server(getString(R.string.parse_server_url))
                    .build()
            )
            // Revocable sessions: logging out ends the session at the backend too.
            ParseUser.enableRevocableSessionInBackground()
            parseReady = true
        }
        // The settings are read from the last fetched config; this refreshes it for the next read.
        ParseConfig.getInBackground()

        ApiClient.baseUrl = getString(R.string.reverse_api_url)
        GeocodingRepository.init(this)

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }
        ContextCompat.registerReceiver(this, systemReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Records that the origin was chosen in search rather than taken from the device location.
     */
    fun onManualOriginSelected() {
        Analytics.logEvent("origin_manual_selected")
    }
}
