package com.galnodor.data

/**
 * The states of the current ride kept in the session.
 */
object RideStatus {
    const val IN_PROGRESS = "in_progress"
    const val FINISHED = "finished"
    const val CLOSED = "closed"
}
