package com.galnodor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.galnodor.ui.main.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app here (README: "Start the app"), doing the host's part: the sample rider signs in,
 * Robolectric launches MainActivity with location permission and a device location, lets it
 * resume, then this prints what the main screen shows and saves a picture of it, and one with the
 * drawer open. Not part of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        login()
        val activity = launch().get()
        val map = map(activity)
        waitUntil { map.markers.any { it.title != null } && map.markers.size > 1 }
        waitUntil { text(activity, R.id.user_name).isNotEmpty() }
        val origin = map.markers.first { it.title != null }
        println("Origin: ${origin.title} at ${origin.position}")
        map.markers.filter { it.title == null }.forEach { println("Driver marker at ${it.position}") }
        println("Drawer header: ${text(activity, R.id.user_name)}")

        savePicture(activity, "target/main-screen.png")
        click(activity, R.id.btn_menu)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        savePicture(activity, "target/main-screen-drawer.png")
    }

    private fun savePicture(activity: MainActivity, path: String) {
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File(path)
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: ${file.absolutePath}")
    }
}
