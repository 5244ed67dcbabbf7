package com.galnodor

import android.view.View
import com.galnodor.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {

    @Test
    fun launchShowsMapBottomSheetWithHomeAndClosedDrawer() {
        val activity = launch().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.map) != null)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.home_fragment) is HomeFragment)
        val menu = activity.findViewById<View>(R.id.nav_menu)
        assertEquals(-menu.width.toFloat(), menu.translationX)
        assertTrue(menu.width > 0)
    }
}
