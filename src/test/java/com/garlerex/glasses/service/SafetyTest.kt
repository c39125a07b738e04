/*
 * Tests fall detection and the SOS flow: FallDetector's rules on raw samples, reading the saved
 * arming back at app start, and, through MainActivity, cancelling a countdown or sending the SOS
 * text. Arming always goes through the screen's switch in openScreen, and the countdown is driven
 * by firing the PendingIntents of its notification's actions. Each flow waits on SafetyManager's
 * state flow, since sensor events and actions are handled asynchronously.
 */
package com.garlerex.glasses.service

import android.app.Notification
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.telephony.SmsManager
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import com.garlerex.glasses.app
import com.garlerex.glasses.giveSmsASubscription
import com.garlerex.glasses.mock.R
import com.garlerex.glasses.notifications
import com.garlerex.glasses.ui.MainActivity
import com.garlerex.glasses.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SafetyTest {

    @Test
    fun fallRules() {
        // Samples are x, y, z and a time in ms; a magnitude near 0 marks free fall and one near
        // 3.5 an impact.
        val d = FallDetector()
        // free fall, then an impact 300 ms later
        assertNull(d.processSample(0f, 0f, 0.1f, 1_000))
        // The impact comes 300 ms after the dip, close enough to be reported.
        assertEquals(FallDetector.FallEvent.ImpactSuspected, d.processSample(0f, 0f, 3.5f, 1_300))
        // a spike alone
        assertNull(d.processSample(2f, 2f, 2f, 5_000))
        // a spike 1.5 s after the dip
        assertNull(d.processSample(0.1f, 0f, 0f, 8_000))
        // A sample of magnitude 1 sits between the dip at 8000 and the spike at 9500, which are
        // 1500 ms apart, too far to be reported.
        assertNull(d.processSample(1f, 0f, 0f, 9_000))
        assertNull(d.processSample(0f, 3.5f, 0f, 9_500))
        // reset forgets the dip
        assertNull(d.processSample(0f, 0.1f, 0f, 12_000))
        // After reset the dip at 12000 is gone, so a spike 200 ms later, closer than the 300 ms
        // gap that counted above, gives null.
        d.reset()
        assertNull(d.processSample(0f, 3.5f, 0f, 12_200))
    }

    @Test
    fun theSavedArmingIsReadBackAtStart() {
        app.settings.safetyArmed = true
        // The flag is saved before onCreate runs again, so the safety manager must restore it at
        // start.
        app.onCreate()
        assertEquals(SafetyManager.State.Armed, app.safety.state.value)
    }

    /**
     * The assert proves the switch click stored the armed flag, since later steps depend on it.
     */
    private fun openScreen(phone: String): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.emergency_phone).setText(phone)
        activity.findViewById<Switch>(R.id.safety_armed).performClick()
        assertTrue(app.settings.safetyArmed)
        return activity
    }

    /**
     * Re-read on every use; null when no notification with that id is showing.
     */
    private val countdown get() = notifications.getNotification(SafetyManager.NOTIF_ID)

    private fun tap(action: String) {
        // single throws unless exactly one action has that title.
        countdown.actions.single { it.title == action }.actionIntent.send()
    }

    @Test
    fun aFallCountsDownAndCancelReturnsToArmed() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        openScreen("")
        val g = 9.81f
        // Readings in g are scaled by 9.81 to m/s² and timestamps converted to nanoseconds; the
        // 3.2 g spike comes 250 ms after the last dip.
        listOf(0f to 100L, 0.05f to 200L, 3.2f to 450L).forEach { (z, ms) ->
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(floatArrayOf(0f, 0f, z * g)).setTimestamp(ms * 1_000_000).build())
        }
        waitFor { app.safety.state.value is SafetyManager.State.Countdown }
        // The first countdown text starts from 30 s.
        waitFor { countdown?.extras?.getString(Notification.EXTRA_TEXT)?.startsWith("Sending SOS in 30 s") == true }
        tap("I'M OK — CANCEL")
        waitFor { app.safety.state.value == SafetyManager.State.Armed }
        assertNull(countdown)
    }

    @Test
    fun sosNowTextsTheContactWithPlaceAndClips() {
        val activity = openScreen("+15550100")
        giveSmsASubscription()
        // The text must round this fix to five decimals: 48.8583701 becomes 48.85837 and 2.2944813
        // becomes 2.29448.
        app.safety.lastLocation = Location("gps").apply { latitude = 48.8583701; longitude = 2.2944813 }
        // The test fall button opens the countdown without any sensor input.
        activity.findViewById<Button>(R.id.test_fall).performClick()
        waitFor { countdown != null }
        tap("SEND SOS NOW")
        waitFor { app.safety.state.value == SafetyManager.State.SosSent }
        // with the map link the text is longer than one SMS, so it goes out in parts
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals("+15550100", sms.destinationAddress)
        val text = sms.parts.joinToString("")
        assertTrue(text, text.contains("Last location: I'm at 48.85837, 2.29448"))
        // No trip is running, so no incident clips exist.
        assertTrue(text, text.contains("0 video clip(s) saved"))
        assertEquals("SOS sent", countdown.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun sosWithoutAPhoneIsReportedAsNotSent() {
        val activity = openScreen("")
        activity.findViewById<Button>(R.id.test_fall).performClick()
        waitFor { countdown != null }
        tap("SEND SOS NOW")
        waitFor { app.safety.state.value == SafetyManager.State.SosSent }
        // With an empty number the state still becomes SosSent, but no SMS goes out and the
        // notification title says so.
        assertNull(shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams)
        assertEquals("SOS could not be sent", countdown.extras.getString(Notification.EXTRA_TITLE))
    }
}
