/*
 * Holds a notification's text and optional link or coupon, carried through a Parcel field by
 * field.
 */
package com.galnodor.models

import android.os.Parcel
import android.os.Parcelable

/** A notification pushed to the app: a message with an optional link or coupon. */
data class NotificationData(
    val title: String,
    val message: String,
    val link: String?,
    val couponCode: String?
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Fields are written in constructor order, and createFromParcel must read them back in the
        // same order.
        dest.writeString(title)
        dest.writeString(message)
        dest.writeString(link)
        dest.writeString(couponCode)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<NotificationData> {
        /**
         * A null title or message read back becomes an empty string.
         */
        override fun createFromParcel(parcel: Parcel) = NotificationData(
            parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString(), parcel.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<NotificationData>(size)
    }
}
