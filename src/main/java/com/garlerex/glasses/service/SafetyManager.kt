package com.garlerex.glasses.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.telephony.SmsManager
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.mock.R
import com.garlerex.glasses.ui.MainActivity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives the fall/crash "I'm OK?" countdown.
 *
 * Flow:
 *  1. FallDetector flags a suspected impact.
 *  2. A countdown notification is posted and counts down once per second.
 *  3. Tapping "I'm OK" within the window cancels it and returns to Armed.
 *  4. No response → SMS the emergency contact with GPS and the number of saved clips.
 *
 * [simulateTrigger] starts the same cancellable countdown without a real impact.
 */
class SafetyManager(private val app: VistaApp) : SensorEventListener {

    sealed interface State {
        /** Safety off. */
        data object Disarmed : State
        /** Armed and watching accelerometer quietly. */
        data object Armed : State
        /** Impact suspected; counting down to SOS unless cancelled. */
        data class Countdown(val secondsLeft: Int) : State
        /** SOS handled (SMS attempted, clips saved); returns to Armed after two minutes. */
        data object SosSent : State
    }

    private val _state = MutableStateFlow<State>(State.Disarmed)
    val state: StateFlow<State> = _state

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var sensorManager: SensorManager? = null
    private val detector = FallDetector()
    private var countdownJob: Job? = null

    /** Latest GPS fix, included in the SOS message. */
    @Volatile var lastLocation: Location? = null

    // --- arming ---------------------------------------------------------
    fun setArmed(armed: Boolean) {
        app.settings.safetyArmed = armed
        if (armed) {
            detector.reset()
            val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensorManager = sm
            // Without an accelerometer, no listener is registered, yet the state still becomes
            // Armed.
            sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                sm.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
            }
            _state.value = State.Armed
        } else {
            cancelCountdown()
            sensorManager?.unregisterListener(this)
            sensorManager = null
            _state.value = State.Disarmed
        }
    }

    /**
     * Countdown and SosSent both count as armed.
     */
    fun isArmed(): Boolean = _state.value !is State.Disarmed

    // --- sensor ---------------------------------------------------------
    override fun onSensorChanged(event: SensorEvent) {
        // Samples are used only while Armed, so impacts during a countdown or after an SOS start
        // nothing new.
        if (_state.value !is State.Armed) return
        // The accelerometer reports m/s², and dividing by 9.81 gives g; for example, 19.62 m/s²
        // becomes 2.0 g. The timestamp is in nanoseconds, so dividing by 1_000_000 gives
        // milliseconds, and 2_500_000_000 ns becomes 2500 ms.
        val gravity = 9.81f
        val evt = detector.processSample(
            event.values[0] / gravity,
            event.values[1] / gravity,
            event.values[2] / gravity,
            event.timestamp / 1_000_000,
        )
        if (evt is FallDetector.FallEvent.ImpactSuspected) {
            startCountdown()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    // --- countdown ------------------------------------------------------
    private fun startCountdown() {
        // A second impact during a countdown does not restart it, so the remaining seconds keep
        // running down.
        if (_state.value is State.Countdown) return  // already counting
        countdownJob?.cancel()
        countdownJob = scope.launch {
            // If the configured value is 0 or less, the loop is skipped and the SOS goes out at
            // once.
            var remaining = app.settings.sosCountdownSec()
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            ensureChannel(nm)
            while (remaining > 0) {
                // Under the same lock as cancelCountdown, so a cancel that lands after the
                // re-check below is not overwritten by this tick.
                synchronized(this@SafetyManager) {
                    if (!isActive) return@launch
                    _state.value = State.Countdown(remaining)
                    nm.notify(NOTIF_ID, countdownNotification(remaining))
                }
                delay(1000)
                // The state is re-checked after each one-second wait: cancelCountdown sets Armed,
                // so a tap that lands between ticks ends the loop here instead of sending the SOS.
                remaining--
                if (_state.value !is State.Countdown) return@launch
            }
            sendSos()
        }
    }

    fun cancelCountdown() = synchronized(this) {
        countdownJob?.cancel()
        countdownJob = null
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)
        if (_state.value is State.Countdown) _state.value = State.Armed
    }

    /** Manual trigger — go straight into the countdown while armed. */
    fun simulateTrigger() {
        if (_state.value is State.Armed) startCountdown()
    }

    /** "SOS NOW" — skip the remaining countdown and send immediately. */
    fun sendSosNow() {
        // This runs in any state and does not check for Armed or Countdown first.
        countdownJob?.cancel()
        countdownJob = null
        scope.launch { sendSos() }
    }

    private suspend fun sendSos() {
        val number = app.settings.emergencyPhone()
        val loc = lastLocation
        // Locale.US forces a dot as the decimal separator, so the comma between latitude and
        // longitude stays unambiguous. For example, 48.8583701 becomes "48.85837".
        val locText = loc?.let {
            val maps = "https://maps.google.com/?q=${it.latitude},${it.longitude}"
            "I'm at ${"%.5f".format(Locale.US, it.latitude)}, ${"%.5f".format(Locale.US, it.longitude)} ($maps)"
        } ?: "my GPS location is unavailable"

        // Save the recorder's recent clips for this incident.
        val incidentDir = app.mediaDir("incidents")
        // With no recorder, the list is empty and the message reports 0 clips.
        val clips = VistaService.recorder?.snapshotIncident(incidentDir).orEmpty()

        var smsSent = false
        // A blank number skips the SMS, so smsSent stays false.
        if (number.isNotBlank()) {
            val body = "VISTA SOS: possible fall/crash detected and I didn't respond. " +
                    "Last location: $locText. ${clips.size} video clip(s) saved on my phone."
            // Any failure, including a null SmsManager, is caught. The state still moves to
            // SosSent, and the notification reports that the SMS was not sent. With a location
            // the body is longer than one SMS, so it is sent in parts.
            try {
                val sms = app.getSystemService(SmsManager::class.java)
                sms!!.sendMultipartTextMessage(number, null, sms.divideMessage(body), null, null)
                smsSent = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        _state.value = State.SosSent
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIF_ID, doneNotification(smsSent, clips.size))
        // The wait lasts two minutes. The state returns to Armed only if it is still SosSent, so
        // disarming during the wait keeps it Disarmed.
        delay(120_000)
        if (_state.value is State.SosSent) _state.value = State.Armed
    }

    // --- notifications --------------------------------------------------
    private fun ensureChannel(nm: NotificationManager) {
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Safety alerts", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    private fun pendingAction(action: String): PendingIntent {
        val i = Intent(app, SafetyActionReceiver::class.java).setAction(action)
        // A request code per action keeps the CANCEL and SOS NOW intents as separate
        // PendingIntents.
        return PendingIntent.getBroadcast(
            app, action.hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun countdownNotification(secondsLeft: Int): Notification {
        val open = PendingIntent.getActivity(
            app, 0, Intent(app, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_safety)
            .setContentTitle("Possible fall detected")
            .setContentText("Sending SOS in $secondsLeft s — tap CANCEL if you're OK")
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(open)
            .addAction(0, "I'M OK — CANCEL", pendingAction(ACTION_SAFETY_CANCEL))
            .addAction(0, "SEND SOS NOW", pendingAction(ACTION_SAFETY_SOS_NOW))
            .build()
    }

    private fun doneNotification(smsSent: Boolean, clips: Int): Notification =
        Notification.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_safety)
            .setContentTitle(if (smsSent) "SOS sent" else "SOS could not be sent")
            .setContentText(
                if (smsSent) "Emergency contact notified. $clips clip(s) saved."
                else "No emergency number set or SMS failed. $clips clip(s) saved."
            )
            .setAutoCancel(true)
            .build()

    companion object {
        const val CHANNEL_ID = "vista_safety"
        const val NOTIF_ID = 4401
        const val ACTION_SAFETY_CANCEL = "com.garlerex.glasses.ACTION_SAFETY_CANCEL"
        const val ACTION_SAFETY_SOS_NOW = "com.garlerex.glasses.ACTION_SAFETY_SOS_NOW"
    }
}
