package com.galnodor

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app here (README: "Start the app"), doing the host's part: Robolectric launches
 * MainActivity with location permission and a device location, lets it resume, then this prints
 * what the main screen shows and saves a picture of it. Not part of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        val activity = launch().get()
        val map = map(activity)
        waitUntil { map.markers.any { it.title != null } && map.markers.size > 1 }
        waitUntil { text(activity, R.id.user_name).isNotEmpty() }
        val origin = map.markers.first { it.title != null }
        println("Origin: ${origin.title} at ${origin.position}")
        map.markers.filter { it.title == null }.forEach { println("Driver marker at ${it.position}") }
        println("Drawer header: ${text(activity, R.id.user_name)}")

        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/main-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: ${file.absolutePath}")
    }
}
