/*
 * Implements LocationDatabase for Room. An open delegate creates, drops and checks the
 * tracking_updates table. The other overrides give Room its invalidation tracker, table clearing,
 * converter list and migration lists. The DAO is built lazily from this instance.
 */
package com.example.buddytracker.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

class LocationDatabase_Impl : LocationDatabase() {
  /**
   * Built on the first call to trackingDao and reused after that; lazy's default synchronized mode
   * means concurrent first calls still create only one instance.
   */
  private val _trackingDao: Lazy<TrackingDao> = lazy {
    TrackingDao_Impl(this)
  }


  override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is schema version 1, which matches the @Database version. The identity
    // string passed here is the same one written into room_master_table below.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "f7340faf3a3b297961a0e28369fd2376", "349a6b6198439e375dfd96b6fa176147") {

      override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT makes SQLite hand out ids that keep growing and are never reused after
        // rows are deleted. Every column is NOT NULL, matching the non-null entity fields.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracking_updates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `altitude` REAL NOT NULL, `speed` REAL NOT NULL, `bearing` REAL NOT NULL, `battery` REAL NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the identity string so that a later open can compare it with the one given to the
        // delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f7340faf3a3b297961a0e28369fd2376')")
      }

      override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tracking_updates`")
      }

      override fun onCreate(connection: SQLiteConnection) {
      }

      override fun onOpen(connection: SQLiteConnection) {
        // Sets up change tracking on this connection so Room can notify observers when
        // tracking_updates changes.
        internalInitInvalidationTracker(connection)
      }

      override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      override fun onPostMigrate(connection: SQLiteConnection) {
      }

      override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTrackingUpdates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, not-null and primary-key position. id passes 1, as the only
        // key column, while every other column passes 0, meaning it is not part of the key.
        _columnsTrackingUpdates.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingUpdates.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingUpdates.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingUpdates.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingUpdates.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingUpdates.put("altitude", TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingUpdates.put("speed", TableInfo.Column("speed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingUpdates.put("bearing", TableInfo.Column("bearing", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingUpdates.put("battery", TableInfo.Column("battery", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrackingUpdates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrackingUpdates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrackingUpdates: TableInfo = TableInfo("tracking_updates", _columnsTrackingUpdates, _foreignKeysTrackingUpdates, _indicesTrackingUpdates)
        val _existingTrackingUpdates: TableInfo = read(connection, "tracking_updates")
        // Any difference in columns, types, nullability, keys, foreign keys or indices fails
        // validation. The message prints the expected table, then what was found.
        if (!_infoTrackingUpdates.equals(_existingTrackingUpdates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tracking_updates(com.example.buddytracker.data.TrackingUpdate).
              | Expected:
              |""".trimMargin() + _infoTrackingUpdates + """
              |
              | Found:
              |""".trimMargin() + _existingTrackingUpdates)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow tables or views, so only tracking_updates is watched for changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tracking_updates")
  }

  public override fun clearAllTables() {
    // Passing false tells Room there are no foreign keys to handle while it deletes all rows from
    // tracking_updates.
    super.performClear(false, "tracking_updates")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers the DAO's converter list with Room, keyed by the DAO interface.
    _typeConvertersMap.put(TrackingDao::class, TrackingDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migration specs are declared, so both this list and the spec set above stay empty.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun trackingDao(): TrackingDao = _trackingDao.value
}
