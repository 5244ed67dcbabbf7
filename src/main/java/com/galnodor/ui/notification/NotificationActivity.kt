package com.galnodor.ui.notification

import android.content.Context
import android.content.Intent
import com.galnodor.models.NotificationData
import com.galnodor.ui.base.BaseActivity

/** A screen the main screen starts; its own flow is outside this project. */
class NotificationActivity : BaseActivity() {

    companion object {
        fun newIntent(context: Context, notification: NotificationData): Intent =
            Intent(context, NotificationActivity::class.java).putExtra("notification", notification)
    }
}

/** A screen the main screen starts; its own flow is outside this project. */
class NotificationsActivity : BaseActivity()
