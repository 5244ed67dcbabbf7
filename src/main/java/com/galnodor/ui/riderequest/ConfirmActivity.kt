package com.galnodor.ui.riderequest

import android.content.Context
import android.content.Intent
import com.galnodor.models.OriginData
import com.galnodor.ui.base.BaseActivity

/** A screen the main screen starts; its own flow is outside this project. */
class ConfirmActivity : BaseActivity()

object ConfirmRideNavigator {

    /** The ride request from the origin to the destination (or none yet), with the extras given. */
    fun openFromOrigin(
        context: Context, origin: OriginData, destiny: OriginData?, stop: OriginData?, extras: Intent
    ): Intent = Intent(context, ConfirmActivity::class.java)
        .putExtras(extras)
        .putExtra("origin", origin)
        .putExtra("destiny", destiny)
        .putExtra("stop", stop)
}
