/*
 * Checks that, with the broadcast switch on, a running trip serves live frames as a multipart HTTP
 * stream on the port saved in settings, and that the port closes once the trip stops. The test
 * plays the viewer over a plain socket and parses the reply with two DataInputStream helpers,
 * which must be called in order: status line, then the Content-Type header, then one nextJpeg per
 * part.
 */
package com.garlerex.glasses.service

import android.widget.Button
import android.widget.Switch
import com.garlerex.glasses.app
import com.garlerex.glasses.mock.R
import com.garlerex.glasses.openAndConnect
import com.garlerex.glasses.startTrip
import com.garlerex.glasses.waitFor
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BroadcastTest {

    /**
     * Reads single bytes up to a newline and strips a trailing carriage return, so CRLF and bare
     * LF lines both come back without their ending; readByte throws EOFException if the stream
     * ends first.
     */
    private fun DataInputStream.line(): String = generateSequence { readByte().toInt().toChar() }
        .takeWhile { it != '\n' }.joinToString("").trimEnd('\r')

    /** Reads one part of the multipart stream and returns its JPEG. */
    private fun DataInputStream.nextJpeg(): ByteArray {
        // Blank lines seen while length is still -1 are skipped: the one ending the HTTP headers
        // and the one after a previous JPEG body, so the loop stops only at the blank line that
        // follows this part's Content-Length.
        var length = -1
        while (true) {
            val header = line()
            if (header.startsWith("Content-Length: ")) length = header.substringAfter(": ").toInt()
            if (header.isEmpty() && length >= 0) break
        }
        // readFully blocks until exactly length bytes arrive, leaving the stream just after this
        // JPEG for the next call.
        return ByteArray(length).also { readFully(it) }
    }

    @Test
    fun aTripWithBroadcastOnStreamsLiveFrames() {
        // Binds and at once closes a socket on port 0 to get a free port number, which the service
        // binds to later.
        val port = ServerSocket(0).use { it.localPort }
        // Committed synchronously before the activity opens, so the port is already stored when
        // the trip starts.
        app.getSharedPreferences("vista_settings", 0).edit().putInt("broadcast_port", port).commit()
        val activity = openAndConnect()
        activity.findViewById<Switch>(R.id.broadcast_on).performClick()
        val service = startTrip(activity)
        val loopback = InetAddress.getLoopbackAddress()
        lateinit var viewer: Socket
        // The server comes up asynchronously, so connecting is retried until it succeeds; viewer
        // is lateinit because it is assigned inside the lambda.
        waitFor { runCatching { viewer = Socket(loopback, port) }.isSuccess }
        viewer.use {
            it.getOutputStream().write("GET / HTTP/1.1\r\nHost: phone\r\n\r\n".toByteArray())
            val stream = DataInputStream(it.getInputStream())
            assertEquals("HTTP/1.0 200 OK", stream.line())
            assertTrue(stream.line().startsWith("Content-Type: multipart/x-mixed-replace; boundary="))
            val first = stream.nextJpeg()
            val second = stream.nextJpeg()
            // 0xD8 at index 1 is the second byte of the JPEG start marker FF D8; two different
            // frames show the stream is live, not one still repeated.
            assertEquals(0xD8.toByte(), first[1])
            assertFalse(first.contentEquals(second))
        }
        activity.findViewById<Button>(R.id.stop_trip).performClick()
        // The stop click only records a service start in Robolectric, so the test takes that
        // intent and delivers it to the service by hand.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { app.store.allTrips().single().endedAt != null }
        waitFor { runCatching { Socket(loopback, port).close() }.isFailure } // the port is closed
    }
}
