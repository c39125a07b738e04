package com.garlerex.glasses

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.telephony.SmsManager
import android.widget.Button
import java.time.Duration
import com.garlerex.glasses.data.ConnectionState
import com.garlerex.glasses.mock.R
import com.garlerex.glasses.service.VistaService
import com.garlerex.glasses.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

val app: VistaApp get() = RuntimeEnvironment.getApplication() as VistaApp

val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

/** Runs the main looper, its clock kept in step, until [done] holds; fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // main-thread delays run on the looper's clock
    }
}

/** Opens the main screen and connects the simulated glasses from it. */
fun openAndConnect(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<Button>(R.id.connect).performClick()
    waitFor { app.provider.connectionState().value is ConnectionState.Connected }
    return activity
}

/**
 * Taps Start trip and runs the service with the intent the screen sent, as the system would,
 * [deliveries] times at once as a double tap would.
 */
fun startTrip(activity: MainActivity, deliveries: Int = 1): ServiceController<VistaService> {
    activity.findViewById<Button>(R.id.start_trip).performClick()
    val controller = Robolectric.buildService(VistaService::class.java, shadowOf(app).nextStartedService).create()
    repeat(deliveries) { controller.startCommand(0, it + 1) }
    waitFor { app.store.allTrips().isNotEmpty() }
    return controller
}

/** Robolectric has no SMS service to name the default subscription, so the phone gets one. */
fun giveSmsASubscription() = ReflectionHelpers.setField(app.getSystemService(SmsManager::class.java), "mSubId", 1)

fun count(sql: String, vararg args: String): Int =
    app.store.readableDatabase.rawQuery(sql, args).use { it.moveToFirst(); it.getInt(0) }
