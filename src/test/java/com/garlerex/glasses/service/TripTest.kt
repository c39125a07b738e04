/*
 * Runs a whole trip with a 1 s photo interval, feeding fixes through the shadow LocationManager.
 * It checks that track points, photos and memory index rows are stored, that the notification
 * shows distance and photo count, and that the trip's final distance is built from the GPS fixes
 * only. The trip is then stopped by replaying the notification's Stop action into the service.
 */
package com.garlerex.glasses.service

import android.Manifest
import android.app.Notification
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import com.garlerex.glasses.app
import com.garlerex.glasses.count
import com.garlerex.glasses.mock.R
import com.garlerex.glasses.notifications
import com.garlerex.glasses.openAndConnect
import com.garlerex.glasses.startTrip
import com.garlerex.glasses.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripTest {

    /**
     * Only latitude, provider and time vary; the same ms value also fills elapsedRealtimeNanos.
     */
    private fun fix(lat: Double, time: Long, provider: String = LocationManager.GPS_PROVIDER) = Location(provider).apply {
        latitude = lat; longitude = 7.0; altitude = 1200.0; this.time = time; elapsedRealtimeNanos = time * 1_000_000
    }

    @Test
    fun tripRecordsTrackPhotosAndStopsFromTheNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = openAndConnect()
        activity.findViewById<EditText>(R.id.interval_sec).setText("1")
        val service = startTrip(activity, deliveries = 2)
        val trip = app.store.allTrips().single()
        // Expects a default name such as "Trip Jan 5, 09:30".
        assertTrue(trip.name, trip.name.matches(Regex("Trip [A-Z][a-z]{2} \\d{1,2}, \\d{2}:\\d{2}")))

        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Fixes simulated before the service registers its GPS listener would reach nobody.
        waitFor { gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // a coarse network fix 1 km off comes between the GPS fixes and adds no distance
        val fixes = listOf(fix(46.0, 0), fix(46.001, 10_000), fix(46.01, 15_000, LocationManager.NETWORK_PROVIDER), fix(46.003, 20_000))
        fixes.forEach { gps.simulateLocation(it) }
        // All four fixes, the network one included, are stored as track points.
        waitFor { count("SELECT COUNT(*) FROM track_points WHERE trip_id = ?", "${trip.id}") == 4 }
        // A photo must carry the latitude of the latest GPS fix.
        waitFor { count("SELECT COUNT(*) FROM photos WHERE trip_id = ? AND lat = 46.003", "${trip.id}") >= 1 }
        waitFor { count("SELECT COUNT(*) FROM memory_index WHERE kind = 'photo'") >= 1 }
        val jpeg = app.mediaDir("photos").listFiles()!!.first().readBytes()
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])

        // The GPS latitudes only rise, so the straight line from first to last fix equals the
        // summed legs: 0.003° is about 333 m. Counting the network fix would have added roughly
        // 1.8 km.
        val distance = fixes[0].distanceTo(fixes[3]).toDouble()
        val text = { notifications.getNotification(VistaService.NOTIF_ID)?.extras?.getString(Notification.EXTRA_TEXT) }
        // About 333 m is shown as "0.3 km", followed by a photo count of at least 1.
        waitFor { text()?.matches(Regex("0\\.3 km • [1-9]\\d* photos")) == true }

        val stop = notifications.getNotification(VistaService.NOTIF_ID).actions.single { it.title == "Stop trip" }
        service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        waitFor { app.store.allTrips().single().endedAt != null }
        // The stored distance must match within 1 m.
        assertEquals(distance, app.store.allTrips().single().distanceM, 1.0)
        waitFor { notifications.getNotification(VistaService.NOTIF_ID) == null }
        assertNull(VistaService.recorder)
    }
}
