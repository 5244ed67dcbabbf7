package com.galnodor.core

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The location permissions. Built before the activity is created, so the context is only touched
 * when a question is asked.
 */
class PermissionHelper(private val activity: Activity) {

    companion object {
        const val REQUEST_CODE = 1001
        private const val KEY_ASKED = "locationPermissionAsked"
        private val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    private val prefs by lazy { activity.getSharedPreferences("permissions", Context.MODE_PRIVATE) }

    /** Not granted, and not yet asked or still open to asking again. */
    fun shouldRequestPermissions(): Boolean {
        return !isGranted() && (!prefs.getBoolean(KEY_ASKED, false) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[0]))
    }

    fun requestPermissions() {
        prefs.edit().putBoolean(KEY_ASKED, true).apply()
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE)
    }

    /** Asked before and still not granted: denied for good, so only the settings can change it. */
    fun shouldShowPermissionScreen(): Boolean = !isGranted()

    private fun isGranted(): Boolean = PERMISSIONS.any {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }
}
