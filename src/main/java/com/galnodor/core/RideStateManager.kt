/*
 * Keeps one process-wide copy of a ride's saved state, filled in from Room off the main thread.
 */
package com.galnodor.core

import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.RideState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the saved state of the last ride, loaded from the database.
 */
class RideStateManager private constructor() {

    @Volatile
    var state: RideState? = null
        private set

    fun restore(rideId: String?, db: AppRoomDatabase) {
        CoroutineScope(Dispatchers.IO).launch {
            // The lookup finishes later, so state keeps its old value until then; a null rideId
            // sets it to null.
            state = rideId?.let { db.rideStateDao().find(it) }
        }
    }

    companion object {
        private val instance = RideStateManager()

        fun getInstance(): RideStateManager = instance
    }
}
