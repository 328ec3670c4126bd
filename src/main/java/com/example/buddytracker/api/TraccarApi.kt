/*
 * Declares one Retrofit suspend GET call that sends a location fix as query parameters to
 * api/traccar, resolved against the base URL, returning only the HTTP response.
 */
package com.example.buddytracker.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface TraccarApi {
    @GET("api/traccar")
    suspend fun sendUpdate(
        @Query("id") deviceId: String,
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("timestamp") timestamp: Long,
        @Query("altitude") altitude: Double,
        @Query("speed") speed: Float,
        @Query("bearing") bearing: Float,
        @Query("batt") battery: Float
    ): Response<Unit>
}
