/*
 * Room access to stored updates. insert replaces any row with the same id, reads return every row
 * with the oldest timestamp first, and delete matches by primary key.
 */
package com.example.buddytracker.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TrackingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(update: TrackingUpdate)

    @Query("SELECT * FROM tracking_updates ORDER BY timestamp ASC")
    suspend fun getAllPending(): List<TrackingUpdate>

    @Delete
    suspend fun delete(update: TrackingUpdate)
}
