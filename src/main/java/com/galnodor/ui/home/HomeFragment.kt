/*
 * Shows the home bottom sheet and fills its recent-places list from the Room database, reading on
 * an IO coroutine and drawing on the main thread. The host activity must implement
 * HomeFragmentListener. While the view exists, the fragment keeps a camera-idle callback
 * registered with that activity. It hands button clicks, place picks and one request to resize the
 * sheet back to the activity.
 */
package com.galnodor.ui.home

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.Fragment
import com.galnodor.R
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.models.FavoriteDestiny
import com.galnodor.utils.CameraIdleListener
import com.galnodor.utils.CoroutineUtils
import com.galnodor.utils.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The bottom sheet of the main screen: the "where to" button and the recent places, reloaded
 * each time the map's camera settles.
 */
class HomeFragment : Fragment(R.layout.fragment_home) {

    interface HomeFragmentListener {
        fun requestDestinySearch()
        fun onRecentPlaceSelected(recentPlace: FavoriteDestiny)
        fun updateBottomSheetSize()
        fun addCameraIdleListener(listener: CameraIdleListener)
        fun removeCameraIdleListener(listener: CameraIdleListener)
    }

    /**
     * Resolved on each use, so it throws if the fragment is detached or the activity does not
     * implement the interface.
     */
    private val listener: HomeFragmentListener
        get() = requireActivity() as HomeFragmentListener

    /**
     * Held as one instance so onDestroyView removes the same object it added.
     */
    private val cameraIdleListener = CameraIdleListener { loadRecentPlaces() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btn_where_to).setOnClickListener { listener.requestDestinySearch() }
        listener.addCameraIdleListener(cameraIdleListener)
        loadRecentPlaces()
        // Fires once, just before the first draw, when the sheet's views have been measured.
        OneShotPreDrawListener.add(view) { listener.updateBottomSheetSize() }
    }

    override fun onDestroyView() {
        // Removed before the view goes, so later camera events no longer trigger reloads for a
        // view that is gone.
        listener.removeCameraIdleListener(cameraIdleListener)
        super.onDestroyView()
    }

    private fun loadRecentPlaces() {
        val database = AppRoomDatabase.getDatabase(requireContext())

        // This scope is not tied to the fragment's lifecycle, so the query can finish after the
        // view is destroyed.
        CoroutineScope(Dispatchers.IO).launch {
            val places = database.favoriteDestinyDao().recent()
            // Views may only be touched on the main thread.
            CoroutineUtils.runOnMain { showRecentPlaces(places) }
        }
    }

    private fun showRecentPlaces(places: List<FavoriteDestiny>) {
        // A null view means the view was destroyed while the query ran; the result is dropped.
        val list = view?.findViewById<LinearLayout>(R.id.recent_places) ?: return
        // Cleared first because each camera-idle reload rebuilds the whole list.
        list.removeAllViews()

        places.forEach { place ->
            list.addView(TextView(list.context).apply {
                // Uses the address when the place has no description.
                text = place.description ?: place.address
                setPadding(0, 12.dp, 0, 12.dp)
                setOnClickListener { listener.onRecentPlaceSelected(place) }
            })
        }
    }
}
