package com.example.buddytracker.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Schema version 1 with no migrations listed here, so a schema change needs a version bump and a
 * migration.
 */
@Database(entities = [TrackingUpdate::class], version = 1, exportSchema = false)
abstract class LocationDatabase : RoomDatabase() {
    abstract fun trackingDao(): TrackingDao

    companion object {
        @Volatile
        private var INSTANCE: LocationDatabase? = null

        fun getDatabase(context: Context): LocationDatabase {
            // Once INSTANCE is set, callers return without locking. The application context stops
            // the database from holding a shorter-lived context.
            // Inside the lock INSTANCE is read again, so two first callers share one instance.
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    LocationDatabase::class.java,
                    "location_database"
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
