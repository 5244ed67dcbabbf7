package com.galnodor.core

import android.util.Log
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager

/**
 * Clears what a login leaves outside Parse's own session once the user signs out.
 */
object AuthCleaner {

    fun clear(token: String?) {
        Log.d("AuthCleaner", "clear: session token present:${!token.isNullOrEmpty()}")

        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut()
        }
    }
}
