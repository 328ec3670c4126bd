/*
 * Holds one location fix row in tracking_updates. An id of 0 lets Room generate the key on insert,
 * and altitude, speed, bearing and battery default to zero.
 */
package com.example.buddytracker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tracking_updates")
data class TrackingUpdate(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val deviceId: String,
    val lat: Double,
    val lon: Double,
    val timestamp: Long,
    val altitude: Double = 0.0,
    val speed: Float = 0f,
    val bearing: Float = 0f,
    val battery: Float = 0f
)
