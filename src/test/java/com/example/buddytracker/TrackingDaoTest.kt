/*
 * Checks TrackingDao against the real Room database. Timestamps 300, 100 and 200, inserted with id
 * 0, come back as 100, 200, 300. Inserting the middle row again with its id replaces that row
 * instead of adding one. A delete finds its row by id alone, even though deviceId differs.
 */
package com.example.buddytracker

import com.example.buddytracker.data.LocationDatabase
import com.example.buddytracker.data.TrackingUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackingDaoTest {
    @Test
    fun listsOldestFirstReplacesANonzeroIdAndDeletesById() = runBlocking(Dispatchers.IO) {
        val db = LocationDatabase.getDatabase(RuntimeEnvironment.getApplication())
        // Cleared first, so rows from earlier use don't change the list.
        db.clearAllTables()
        val dao = db.trackingDao()
        listOf(300L, 100L, 200L).forEach { dao.insert(TrackingUpdate(deviceId = "a", lat = 1.0, lon = 2.0, timestamp = it, battery = 50f)) }
        val (oldest, middle, newest) = dao.getAllPending()
        assertEquals(listOf(100L, 200L, 300L), listOf(oldest, middle, newest).map { it.timestamp })

        dao.insert(middle.copy(deviceId = "b", speed = 4.5f))
        dao.delete(oldest.copy(deviceId = "other"))
        assertEquals(listOf(middle.copy(deviceId = "b", speed = 4.5f), newest), dao.getAllPending())
    }
}
