/*
 * Checks the main screen against the simulated glasses provider: once connected, the status line
 * names the simulated device and its battery and the preview shows a frame. Connecting to an
 * unknown device id returns false, sets Failed("Unknown device") and shows that on the status
 * line.
 */
package com.garlerex.glasses.ui

import android.widget.ImageView
import android.widget.TextView
import com.garlerex.glasses.app
import com.garlerex.glasses.data.ConnectionState
import com.garlerex.glasses.data.GlassesDevice
import com.garlerex.glasses.mock.R
import com.garlerex.glasses.openAndConnect
import com.garlerex.glasses.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun connectShowsTheDeviceAndItsLiveView() {
        val activity = openAndConnect()
        val status = activity.findViewById<TextView>(R.id.status)
        // Polled because the status text follows the connection state asynchronously.
        waitFor { status.text.startsWith("Glasses: Connected — Meta Adventurer (Simulated), battery 87%") }
        waitFor { activity.findViewById<ImageView>(R.id.preview).drawable != null }
    }

    @Test
    fun anUnknownDeviceFails() {
        val activity = openAndConnect()
        // connect suspends, so runBlocking waits for its result; only the device id differs from
        // the known device.
        assertFalse(runBlocking { app.provider.connect(GlassesDevice("other-01", "Other", "Other", 50)) })
        assertEquals(ConnectionState.Failed("Unknown device"), app.provider.connectionState().value)
        val status = activity.findViewById<TextView>(R.id.status)
        waitFor { status.text.startsWith("Glasses: Failed: Unknown device") }
    }
}
