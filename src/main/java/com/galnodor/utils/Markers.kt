/*
 * Builds Google Maps marker options from drawable resources. In MarkerBuilder, each setter writes
 * into a single MarkerOptions, returns the builder for chaining, and build() hands that object
 * back. MarkerFactory makes a driver's marker from a vehicle icon, recoloured when the driver has
 * a colour.
 */
package com.galnodor.utils

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import com.galnodor.R
import com.galnodor.models.Driver
import com.galnodor.ui.main.MainPresenter
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/** Builds the origin marker; the origin picked in search is drawn below the resolved one. */
class MarkerBuilder(private val context: Context) {

    companion object {
        const val TYPE_ORIGIN = 1
        const val TYPE_ORIGIN_SEARCH = 2
    }

    private val options = MarkerOptions()

    fun position(position: LatLng) = apply { options.position(position) }

    /**
     * zIndex 2 for TYPE_ORIGIN and 1 for every other value, TYPE_ORIGIN_SEARCH included; a higher
     * zIndex draws on top.
     */
    fun type(type: Int) = apply { options.zIndex(if (type == TYPE_ORIGIN) 2f else 1f) }

    fun title(title: String) = apply { options.title(title) }

    fun icon(resId: Int) = apply {
        options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.resources, resId)))
    }

    /**
     * Returns the same instance on every call, so later setter calls still change options already
     * returned.
     */
    fun build(): MarkerOptions = options
}

object MarkerFactory {

    /** A driver's marker: the icon of its vehicle, tinted with the driver's colour when given. */
    fun createDriverMarker(context: Context, driver: MainPresenter.DriverMarker, app: Application): MarkerOptions {
        // Every value other than Motorcycle or Bicycle gets the car icon.
        val icon = when (driver.vehicleType) {
            Driver.VehicleType.Motorcycle -> R.drawable.ic_motorcycle
            Driver.VehicleType.Bicycle -> R.drawable.ic_bicycle
            else -> R.drawable.ic_car
        }
        var bitmap = BitmapFactory.decodeResource(app.resources, icon)

        // With a null colour the decoded icon is used unchanged.
        driver.color?.let { color ->
            val tinted = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val paint = Paint().apply {
                // SRC_IN keeps the icon's alpha and replaces its colour, so the shape stays and
                // every opaque pixel takes the driver's colour. Color.parseColor throws
                // IllegalArgumentException on a string it cannot parse, such as one that is
                // neither #RRGGBB nor a known colour name.
                colorFilter = PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN)
            }
            // The filtered draw goes into a new ARGB_8888 bitmap of the same size, which then
            // replaces the decoded one.
            Canvas(tinted).drawBitmap(bitmap, 0f, 0f, paint)
            bitmap = tinted
        }

        return MarkerOptions()
            .position(driver.location)
            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
    }
}
