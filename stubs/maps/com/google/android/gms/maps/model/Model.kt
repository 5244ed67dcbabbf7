/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model (which needs Google Play services
 * on a device): only the members the app calls.
 */
package com.google.android.gms.maps.model

import android.content.Context
import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

/**
 * Keeps coordinates as given, unlike the Maps LatLng, which clamps latitude and wraps longitude.
 */
data class LatLng(val latitude: Double, val longitude: Double) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LatLng> {
        override fun createFromParcel(parcel: Parcel) = LatLng(parcel.readDouble(), parcel.readDouble())
        override fun newArray(size: Int) = arrayOfNulls<LatLng>(size)
    }
}

class BitmapDescriptor internal constructor()

object BitmapDescriptorFactory {
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor()
}

class MapStyleOptions private constructor() {
    companion object {
        fun loadRawResourceStyle(context: Context, resourceId: Int) = MapStyleOptions()
    }
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    /**
     * Ignores the icon, unlike the Maps MarkerOptions, which keeps it.
     */
    fun icon(icon: BitmapDescriptor?) = this
    fun zIndex(zIndex: Float) = this
}

class Marker internal constructor(
    val id: String,
    private val options: MarkerOptions,
    private val onRemove: (Marker) -> Unit
) {
    val position: LatLng? get() = options.position
    val title: String? get() = options.title

    fun remove() = onRemove(this)
}
