/*
 * Base for the app's screens: it gives typed access to the application object and shows errors as
 * long toasts.
 */
package com.galnodor.ui.base

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galnodor.MobAppsApplication

open class BaseActivity : AppCompatActivity() {

    val app: MobAppsApplication
        get() = application as MobAppsApplication

    fun showError(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show()
    }
}
