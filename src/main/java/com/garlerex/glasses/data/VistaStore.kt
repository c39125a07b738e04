/*
 * Creates and serves the app's SQLite database: four record tables plus the memory index. Each
 * insert maps a record's fields to columns by hand, leaves id out so SQLite assigns one, and
 * returns the new row id. Reads map columns back by position, so a change to a SELECT's column
 * order must also change its getters. Rows link only through plain integer columns such as trip_id
 * and ref_id, since no foreign keys are declared.
 */
package com.garlerex.glasses.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's SQLite store: trips with their track points, moments, photos and the memory index. */
class VistaStore(context: Context) : SQLiteOpenHelper(context, "vista.db", null, 1) {

    /**
     * Runs only when vista.db does not exist yet. These column names must match the ContentValues
     * keys below and those used by MemoryIndex.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE trips (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
            "started_at INTEGER NOT NULL, ended_at INTEGER, distance_m REAL NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE track_points (id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER NOT NULL, " +
            "lat REAL NOT NULL, lon REAL NOT NULL, alt REAL, at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE moments (id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER, clip_path TEXT NOT NULL, " +
            "thumb_path TEXT, reason TEXT NOT NULL, label TEXT NOT NULL, created_at INTEGER NOT NULL, lat REAL, lon REAL)")
        db.execSQL("CREATE TABLE photos (id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER, path TEXT NOT NULL, " +
            "taken_at INTEGER NOT NULL, lat REAL, lon REAL, kind TEXT NOT NULL)")
        db.execSQL("CREATE TABLE memory_index (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, " +
            "ref_id INTEGER NOT NULL, at INTEGER NOT NULL, lat REAL, lon REAL, label TEXT NOT NULL)")
    }

    /**
     * Does nothing, so raising the version number in the constructor would keep the schema exactly
     * as it is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun insertTrip(trip: Trip): Long = writableDatabase.insertOrThrow("trips", null, tripValues(trip))

    /**
     * Matches on trip.id and rewrites every column, including a null ended_at. A trip with id 0
     * matches no row, so nothing changes.
     */
    fun updateTrip(trip: Trip) {
        writableDatabase.update("trips", tripValues(trip), "id = ?", arrayOf(trip.id.toString()))
    }

    /**
     * Returns newest first. List(c.count) sizes the list from the cursor, and each element
     * advances the cursor once, so element i reads row i.
     */
    fun allTrips(): List<Trip> =
        readableDatabase.rawQuery("SELECT id, name, started_at, ended_at, distance_m FROM trips ORDER BY started_at DESC", null)
            .use { c ->
                List(c.count) {
                    c.moveToNext()
                    Trip(
                        id = c.getLong(0), name = c.getString(1), startedAt = c.getLong(2),
                        endedAt = if (c.isNull(3)) null else c.getLong(3), distanceM = c.getDouble(4),
                    )
                }
            }

    /**
     * alt may be null and is then stored as SQL NULL. lat and lon are NOT NULL columns.
     */
    fun insertTrackPoint(p: TrackPoint): Long = writableDatabase.insertOrThrow("track_points", null, ContentValues().apply {
        put("trip_id", p.tripId); put("lat", p.lat); put("lon", p.lon); put("alt", p.alt); put("at", p.at)
    })

    fun insertMoment(m: Moment): Long = writableDatabase.insertOrThrow("moments", null, ContentValues().apply {
        put("trip_id", m.tripId); put("clip_path", m.clipPath); put("thumb_path", m.thumbPath)
        put("reason", m.reason); put("label", m.label); put("created_at", m.createdAt)
        put("lat", m.lat); put("lon", m.lon)
    })

    fun insertPhoto(p: Photo): Long = writableDatabase.insertOrThrow("photos", null, ContentValues().apply {
        put("trip_id", p.tripId); put("path", p.path); put("taken_at", p.takenAt)
        put("lat", p.lat); put("lon", p.lon); put("kind", p.kind)
    })

    /**
     * Shared by insert and update so both write the same columns. id is left out: inserts get a
     * fresh id, and updates keep the existing one.
     */
    private fun tripValues(t: Trip) = ContentValues().apply {
        put("name", t.name); put("started_at", t.startedAt); put("ended_at", t.endedAt); put("distance_m", t.distanceM)
    }
}
