/*
 * Holds a ride point's address, place and coordinates, passed between screens as a Parcelable, and
 * builds one from a geocoded Address.
 */
package com.galnodor.models

import android.location.Address
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng

/** A point of a ride request: its address, place and coordinates. */
class OriginData() : Parcelable {
    var address: String? = null
    var placeId: String? = null
    var placeName: String? = null
    var description: String? = null
    var latLng: LatLng? = null

    private constructor(parcel: Parcel) : this() {
        // Reads in the exact order writeToParcel writes: four strings, then the LatLng.
        address = parcel.readString()
        placeId = parcel.readString()
        placeName = parcel.readString()
        description = parcel.readString()
        latLng = parcel.readParcelable(LatLng::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(address)
        dest.writeString(placeId)
        dest.writeString(placeName)
        dest.writeString(description)
        dest.writeParcelable(latLng, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<OriginData> {
        override fun createFromParcel(parcel: Parcel) = OriginData(parcel)
        override fun newArray(size: Int) = arrayOfNulls<OriginData>(size)
    }
}

fun Address.toOriginData(): OriginData = OriginData().also {
    // address takes the first address line, falling back to the street name when there is none.
    it.address = getAddressLine(0) ?: thoroughfare
    it.placeName = thoroughfare
    // Missing parts are dropped: with only subLocality "A" and adminArea "C" set this gives "A,
    // C", and with none set it gives an empty string.
    it.description = listOfNotNull(subLocality, subAdminArea, adminArea).joinToString(", ")
    // latLng stays null unless the Address has both coordinates.
    if (hasLatitude() && hasLongitude()) {
        it.latLng = LatLng(latitude, longitude)
    }
}
