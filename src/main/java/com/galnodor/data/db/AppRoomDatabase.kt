/*
 * Declares the Room schema with two tables, RideState and FavoriteDestiny, and hands out one
 * shared database object per process.
 */
package com.galnodor.data.db

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import com.galnodor.models.FavoriteDestiny

/** The saved state of a ride. */
@Entity
data class RideState(@PrimaryKey val rideId: String, val status: String?)

@Dao
interface RideStateDao {
    /**
     * Returns null when no row has that rideId.
     */
    @Query("SELECT * FROM RideState WHERE rideId = :rideId")
    fun find(rideId: String): RideState?
}

@Dao
interface FavoriteDestinyDao {
    /**
     * Returns at most five rows, highest id first; with generated ids these are the most recently
     * inserted.
     */
    @Query("SELECT * FROM FavoriteDestiny ORDER BY id DESC LIMIT 5")
    fun recent(): List<FavoriteDestiny>
}

/**
 * The schema is at version 1 with no migrations, so any change to either entity needs a version
 * bump and a migration.
 */
@Database(entities = [FavoriteDestiny::class, RideState::class], version = 1, exportSchema = false)
abstract class AppRoomDatabase : RoomDatabase() {

    abstract fun rideStateDao(): RideStateDao

    abstract fun favoriteDestinyDao(): FavoriteDestinyDao

    companion object {
        @Volatile
        private var instance: AppRoomDatabase? = null

        fun getDatabase(context: Context): AppRoomDatabase {
            // Double-checked: the lock is only taken while no instance exists, and the second
            // check keeps two threads from each building one.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext, AppRoomDatabase::class.java, "app_database"
                ).build().also { instance = it }
            }
        }
    }
}
