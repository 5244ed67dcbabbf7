/*
 * Stand-in for Google Maps' com.google.android.gms.maps (which needs Google Play services on a
 * device): only the members the app calls. It keeps the markers and the camera target and fires
 * the listeners, for the app's animations and for a drag on the map's view; it draws no map.
 */
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

/** Hands over its GoogleMap on the main thread; its view is a plain background that takes drags. */
class SupportMapFragment : Fragment() {

    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply {
            setBackgroundColor(0xFFE8EAD6.toInt())
            setOnTouchListener { _, event -> map.onTouch(event) }
        }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

class UiSettings {
    var isZoomControlsEnabled = true
    var isMyLocationButtonEnabled = true
    var isCompassEnabled = true
    var isIndoorLevelPickerEnabled = true
    var isMapToolbarEnabled = true
}

class CameraUpdate internal constructor(val target: LatLng)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng)
}

class GoogleMap internal constructor() {

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 3
        }
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMapLoadedCallback {
        fun onMapLoaded()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val markerList = ArrayList<Marker>()
    private var markerClickListener: OnMarkerClickListener? = null
    private var cameraMoveStartedListener: OnCameraMoveStartedListener? = null
    private var cameraIdleListener: OnCameraIdleListener? = null
    private var dragging = false

    val uiSettings = UiSettings()
    var isMyLocationEnabled = false
    var cameraTarget: LatLng? = null
        private set

    /** The markers on the map, oldest first. */
    val markers: List<Marker> get() = markerList.toList()

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {
        cameraMoveStartedListener = listener
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    fun setMapStyle(style: MapStyleOptions?): Boolean = true

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {}

    fun addMarker(options: MarkerOptions): Marker? {
        val marker = Marker("m${nextMarkerId++}", options) { markerList.remove(it) }
        markerList.add(marker)
        return marker
    }

    /** The map is loaded as soon as it exists, so the callback runs on the next main-loop turn. */
    fun setOnMapLoadedCallback(callback: OnMapLoadedCallback?) {
        callback?.let { handler.post { it.onMapLoaded() } }
    }

    /** Moves the camera at once: move-started (developer animation), then idle. */
    fun animateCamera(update: CameraUpdate) {
        cameraMoveStartedListener?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
        cameraTarget = update.target
        handler.post { cameraIdleListener?.onCameraIdle() }
    }

    /**
     * A drag on the map's view: move-started (gesture) at its first move, idle when the finger
     * lifts. With no zoom kept here, the camera target stays where it was.
     */
    internal fun onTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (!dragging) {
                dragging = true
                cameraMoveStartedListener?.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                cameraIdleListener?.onCameraIdle()
            }
        }
        return true
    }

    /** What a tap on the marker does on a device. */
    fun performMarkerClick(marker: Marker): Boolean = markerClickListener?.onMarkerClick(marker) ?: false

    private companion object {
        var nextMarkerId = 0
    }
}
