/*
 * Implements TrackingDao over Room's connection API. Inserts and deletes go through entity
 * adapters, each of which pairs a SQL string with a bind step, and the query steps a prepared
 * statement into TrackingUpdate objects. Every call runs in performSuspending with a read-only
 * flag and an in-transaction flag, so the writes run in a transaction and the read does not.
 * Columns are bound and read in the entity's constructor order: id, deviceId, lat, lon, timestamp,
 * altitude, speed, bearing, battery.
 */
package com.example.buddytracker.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Written by hand in the form of Room 2.7's generated Kotlin, beside the given LocationDatabase_Impl.
 */
class TrackingDao_Impl(
  __db: RoomDatabase,
) : TrackingDao {
  private val __db: RoomDatabase = __db

  // nullif(?, 0) lets id 0 insert a new row with a generated key; a nonzero id replaces its row.
  private val __insertAdapterOfTrackingUpdate: EntityInsertAdapter<TrackingUpdate> = object : EntityInsertAdapter<TrackingUpdate>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tracking_updates` (`id`,`deviceId`,`lat`,`lon`,`timestamp`,`altitude`,`speed`,`bearing`,`battery`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: TrackingUpdate) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.deviceId)
      statement.bindDouble(3, entity.lat)
      statement.bindDouble(4, entity.lon)
      statement.bindLong(5, entity.timestamp)
      statement.bindDouble(6, entity.altitude)
      // Float fields go in as doubles because SQLiteStatement has no float binder. getAllPending
      // narrows them back with toFloat, which gives the same float value.
      statement.bindDouble(7, entity.speed.toDouble())
      statement.bindDouble(8, entity.bearing.toDouble())
      statement.bindDouble(9, entity.battery.toDouble())
    }
  }

  private val __deleteAdapterOfTrackingUpdate: EntityDeleteOrUpdateAdapter<TrackingUpdate> = object : EntityDeleteOrUpdateAdapter<TrackingUpdate>() {
    // Matches on id only, so a copy of an entity with other fields changed still deletes the row.
    protected override fun createQuery(): String = "DELETE FROM `tracking_updates` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: TrackingUpdate) {
      statement.bindLong(1, entity.id)
    }
  }

  /**
   * false, true means a write run in a transaction; the call returns once the row is written.
   */
  public override suspend fun insert(update: TrackingUpdate): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackingUpdate.insert(_connection, update)
  }

  public override suspend fun getAllPending(): List<TrackingUpdate> {
    // Returns every stored row, oldest timestamp first. Rows with equal timestamps come back in no
    // set order.
    val _sql: String = "SELECT * FROM tracking_updates ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once, before stepping, so the column order of SELECT *
        // doesn't matter; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfBattery: Int = getColumnIndexOrThrow(_stmt, "battery")
        val _result: MutableList<TrackingUpdate> = mutableListOf()
        // step() returns false after the last row, so an empty table gives an empty list.
        while (_stmt.step()) {
          val _item: TrackingUpdate = TrackingUpdate(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfDeviceId),
            _stmt.getDouble(_columnIndexOfLat),
            _stmt.getDouble(_columnIndexOfLon),
            _stmt.getLong(_columnIndexOfTimestamp),
            _stmt.getDouble(_columnIndexOfAltitude),
            _stmt.getDouble(_columnIndexOfSpeed).toFloat(),
            _stmt.getDouble(_columnIndexOfBearing).toFloat(),
            _stmt.getDouble(_columnIndexOfBattery).toFloat())
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally, so the statement is released even when a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * handle returns the count of affected rows, which is dropped here; an id with no row deletes
   * nothing.
   */
  public override suspend fun delete(update: TrackingUpdate): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfTrackingUpdate.handle(_connection, update)
  }

  public companion object {
    /**
     * No type converters are needed, since every column maps directly to a SQLite type.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
