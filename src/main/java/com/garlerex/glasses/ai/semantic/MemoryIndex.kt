/*
 * Turns saved photos and moments into uniform rows of the memory_index table in the app's SQLite
 * store. A caller builds an Entry with entryForPhoto or entryForMoment, then passes it with the
 * app to indexOne.
 */
package com.garlerex.glasses.ai.semantic

import android.content.ContentValues
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.data.Moment
import com.garlerex.glasses.data.Photo

/** Keeps an entry per photo and moment (what, when, where) in the app's store, to find it again. */
object MemoryIndex {
    data class Entry(
        val kind: String,
        val refId: Long,
        val at: Long,
        val lat: Double?,
        val lon: Double?,
        val label: String,
    )

    /**
     * The photo's kind becomes the entry's label, because Photo has no label field.
     */
    fun entryForPhoto(photo: Photo) = Entry("photo", photo.id, photo.takenAt, photo.lat, photo.lon, photo.kind)

    fun entryForMoment(moment: Moment) =
        Entry("moment", moment.id, moment.createdAt, moment.lat, moment.lon, moment.label)

    /**
     * Returns the new row id. insertOrThrow throws an SQLException on failure rather than
     * returning -1. A null lat or lon is stored as SQL NULL.
     */
    fun indexOne(app: VistaApp, entry: Entry): Long =
        app.store.writableDatabase.insertOrThrow("memory_index", null, ContentValues().apply {
            put("kind", entry.kind); put("ref_id", entry.refId); put("at", entry.at)
            put("lat", entry.lat); put("lon", entry.lon); put("label", entry.label)
        })
}
