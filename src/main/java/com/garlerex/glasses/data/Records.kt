/*
 * Plain rows that mirror VistaStore's tables. An id of 0 marks a record not yet inserted, and
 * nullable fields map to nullable columns. Track points belong to a trip through tripId. A moment
 * or photo can stand outside any trip with a null tripId.
 */
package com.garlerex.glasses.data

data class Trip(
    val id: Long = 0,
    val name: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val distanceM: Double = 0.0,
)

data class TrackPoint(
    val id: Long = 0,
    val tripId: Long,
    val lat: Double,
    val lon: Double,
    val alt: Double?,
    val at: Long,
)

data class Moment(
    val id: Long = 0,
    val tripId: Long?,
    val clipPath: String,
    val thumbPath: String?,
    val reason: String,
    val label: String,
    val createdAt: Long,
    val lat: Double?,
    val lon: Double?,
)

data class Photo(
    val id: Long = 0,
    val tripId: Long?,
    val path: String,
    val takenAt: Long,
    val lat: Double?,
    val lon: Double?,
    val kind: String,
)
