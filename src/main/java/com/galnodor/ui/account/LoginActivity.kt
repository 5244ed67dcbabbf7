package com.galnodor.ui.account

import android.content.Context
import android.content.Intent
import com.galnodor.ui.base.BaseActivity

/** A screen the main screen starts; its own flow is outside this project. */
class LoginActivity : BaseActivity() {

    companion object {
        fun newIntent(context: Context) = Intent(context, LoginActivity::class.java)
    }
}
