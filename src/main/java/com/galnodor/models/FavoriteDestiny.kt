package com.galnodor.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A recent destination, kept in AppRoomDatabase. */
@Entity
data class FavoriteDestiny(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val address: String?,
    val placeId: String?,
    val description: String?
)
