package com.galnodor.core.mvp

import com.parse.ParseException
import com.parse.ParseUser
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Base of the presenters: `launch` runs off the main thread, the session is checked with the
 * backend, and the EventBus hands the system's state changes to the open hooks.
 */
abstract class BasePresenter : CoroutineScope {

    enum class Result { SUCCESS, INVALID_SESSION_TOKEN, INVALID_USER, GLOBAL_ERROR, IO_EXCEPTION }

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Fetches the logged-in user from the backend. No user, or a session the backend rejects, is
     * an invalid session; a user that is gone or blocked is an invalid user.
     */
    suspend fun verifySession(): Result = withContext(Dispatchers.IO) {
        val user = ParseUser.getCurrentUser() ?: return@withContext Result.INVALID_SESSION_TOKEN

        try {
            user.fetch()
            if (user.getBoolean("blocked")) Result.INVALID_USER else Result.SUCCESS

        } catch (e: ParseException) {
            when (e.code) {
                ParseException.INVALID_SESSION_TOKEN -> Result.INVALID_SESSION_TOKEN
                ParseException.OBJECT_NOT_FOUND -> Result.INVALID_USER
                ParseException.CONNECTION_FAILED -> Result.IO_EXCEPTION
                else -> Result.GLOBAL_ERROR
            }
        }
    }

    open fun onScreenVisible(visible: Boolean, forced: Boolean) {}

    open fun onAirplaneModeChanged(enabled: Boolean) {}

    open fun onLocationModeChanged(enabled: Boolean, forced: Boolean) {}
}
