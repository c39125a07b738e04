/*
 * Runs the single screen. Its buttons and fields drive the glasses provider, the trip service, the
 * safety manager and the stored settings. A status line mirrors connection, discovery and safety
 * state. All work runs in a main-thread scope tied to the activity and cancelled in onDestroy. The
 * same combined state flow turns the live preview on while the glasses report Connected and off
 * otherwise.
 */
package com.garlerex.glasses.ui

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.data.ConnectionState
import com.garlerex.glasses.data.DiscoveryState
import com.garlerex.glasses.mock.R
import com.garlerex.glasses.service.SafetyManager
import com.garlerex.glasses.service.VistaService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The app's one screen: glasses, live view, trip, safety, and the trip and SOS settings. */
class MainActivity : Activity() {

    private val app get() = application as VistaApp
    /**
     * The Main dispatcher lets collectors touch views directly. SupervisorJob keeps one failing
     * launch from cancelling the status and preview collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Non-null exactly while a preview collector is running. showPreview uses it as the on/off
     * flag.
     */
    private var previewJob: Job? = null
    private lateinit var status: TextView
    private lateinit var preview: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = findViewById(R.id.status)
        preview = findViewById(R.id.preview)

        findViewById<Button>(R.id.connect).setOnClickListener { connect() }
        findViewById<Button>(R.id.disconnect).setOnClickListener { scope.launch { app.provider.disconnect() } }
        findViewById<Button>(R.id.start_trip).setOnClickListener { VistaService.start(this) }
        findViewById<Button>(R.id.stop_trip).setOnClickListener { VistaService.stop(this) }
        findViewById<Switch>(R.id.safety_armed).apply {
            isChecked = app.settings.safetyArmed
            // The listener is attached after isChecked is set, so showing the stored value does
            // not call setArmed again.
            setOnCheckedChangeListener { _, on -> app.safety.setArmed(on) }
        }
        findViewById<Button>(R.id.test_fall).setOnClickListener { app.safety.simulateTrigger() }
        findViewById<EditText>(R.id.emergency_phone).apply {
            setText(app.settings.emergencyPhone())
            // Saves on every keystroke. The setter trims the text, so the stored number can differ
            // from the field by surrounding spaces.
            onEdit { app.settings.setEmergencyPhone(it) }
        }
        findViewById<EditText>(R.id.interval_sec).apply {
            // A stored 0 means off and shows as an empty field. On save, any text that is not a
            // whole number, including an empty field, is stored as 0.
            setText(app.settings.intervalShotSec().takeIf { it > 0 }?.toString() ?: "")
            onEdit { app.settings.setIntervalShotSec(it.toIntOrNull() ?: 0) }
        }
        findViewById<Switch>(R.id.broadcast_on).apply {
            isChecked = app.settings.broadcastOn()
            setOnCheckedChangeListener { _, on -> app.settings.setBroadcastOn(on) }
        }

        scope.launch {
            // Emits once all three flows have a value, then again on any change. The lambda
            // updates the views itself, which is why collect has an empty body.
            combine(
                app.provider.connectionState(), app.provider.discoveryState(), app.safety.state
            ) { connection, discovery, safety ->
                status.text = "Glasses: ${describe(connection, discovery)}\nSafety: ${describe(safety)}"
                showPreview(connection is ConnectionState.Connected)
            }.collect {}
        }
        // Requested on every creation, after all views and listeners are in place.
        requestPermissions(PERMISSIONS, 1)
    }

    /** Discovers the glasses, then connects to the first device found. */
    private fun connect() {
        app.provider.startDiscovery()
        scope.launch {
            // Suspends until some Found state appears. If its list is empty, nothing connects and
            // the coroutine simply ends.
            val found = app.provider.discoveryState().filterIsInstance<DiscoveryState.Found>().first()
            found.devices.firstOrNull()?.let { app.provider.connect(it) }
        }
    }

    private fun showPreview(on: Boolean) {
        // Returns early when the request matches what is already running. Repeated status
        // emissions while connected therefore do not restart the stream.
        if (on == (previewJob != null)) return
        previewJob?.cancel()
        previewJob = if (on) scope.launch {
            // Keeps collecting until cancelled by showPreview(false) or by scope.cancel in
            // onDestroy.
            app.provider.videoFrames().collect { preview.setImageBitmap(it.bitmap) }
        } else null
    }

    private fun describe(c: ConnectionState, d: DiscoveryState): String = when (c) {
        is ConnectionState.Connected -> "Connected — ${c.device.name}, battery ${c.device.batteryPercent}%"
        is ConnectionState.Failed -> "Failed: ${c.reason}"
        ConnectionState.Connecting -> "Connecting…"
        // Scanning is reported only while disconnected; every other connection state takes
        // precedence.
        ConnectionState.Disconnected -> if (d is DiscoveryState.Scanning) "Scanning…" else "Disconnected"
    }

    private fun describe(s: SafetyManager.State): String = when (s) {
        SafetyManager.State.Disarmed -> "Disarmed"
        SafetyManager.State.Armed -> "Armed"
        is SafetyManager.State.Countdown -> "SOS in ${s.secondsLeft} s"
        SafetyManager.State.SosSent -> "SOS sent"
    }

    /**
     * Only afterTextChanged acts, so save always sees the field's full text after each edit.
     */
    private fun EditText.onEdit(save: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable) = save(s.toString())
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
    })

    override fun onDestroy() {
        // Cancels the status and preview collectors and any pending connect or disconnect.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        )
    }
}
