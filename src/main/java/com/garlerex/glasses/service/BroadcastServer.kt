/*
 * Serves the latest camera frame to HTTP viewers as an endless Motion-JPEG response. An accept
 * thread gives each connection its own viewer thread. pushFrame encodes a frame into a shared
 * buffer and bumps a version under the lock, waking every viewer. Each viewer sends a frame only
 * when the version has moved past the one it last sent. stop sets a flag, closes every socket and
 * wakes waiting viewers so their threads end.
 */
package com.garlerex.glasses.service

import android.graphics.Bitmap
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * A small HTTP server on the phone: every request is answered with a Motion-JPEG stream
 * (multipart/x-mixed-replace) of the latest frames, to any number of viewers.
 */
class BroadcastServer(private val port: Int) {
    private var server: ServerSocket? = null
    /**
     * Copy-on-write, so pushFrame can test for emptiness while viewer threads add and remove
     * themselves.
     */
    private val viewers = CopyOnWriteArrayList<Socket>()
    private val lock = Object()
    private var jpeg = ByteArray(0)
    /**
     * No frames are queued. A slow viewer jumps straight to the newest buffer, because it compares
     * versions rather than counting frames.
     */
    private var version = 0L
    @Volatile private var stopped = false

    fun start() {
        val socket = ServerSocket(port)
        server = socket
        thread(isDaemon = true, name = "broadcast-accept") {
            while (!stopped) {
                // Closing the server socket in stop makes accept throw, which ends this loop.
                val client = try { socket.accept() } catch (e: IOException) { break }
                viewers += client
                thread(isDaemon = true, name = "broadcast-viewer") { serve(client) }
            }
        }
    }

    /** Encodes the frame only while someone is watching. */
    fun pushFrame(bitmap: Bitmap) {
        if (viewers.isEmpty()) return
        // Encoding happens outside the lock, so viewer threads reading the buffer are not held up
        // by compression.
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 70, it) }
        synchronized(lock) {
            jpeg = bytes.toByteArray()
            version++
            lock.notifyAll()
        }
    }

    private fun serve(client: Socket) {
        try {
            client.use {
                val request = it.getInputStream().bufferedReader()
                // Reads and discards everything up to the blank line, so every path and header
                // gets the same stream.
                while (!request.readLine().isNullOrEmpty()) Unit // request line and headers
                val out = BufferedOutputStream(it.getOutputStream())
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=$BOUNDARY\r\n" +
                    "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").toByteArray())
                out.flush()
                // Because seen starts at 0, a viewer that joins after any push sends the current
                // frame at once. Before the first push, it waits.
                var seen = 0L
                while (true) {
                    val frame = synchronized(lock) {
                        while (version == seen && !stopped) lock.wait()
                        seen = version
                        jpeg
                    }
                    if (stopped) return
                    out.write("--$BOUNDARY\r\nContent-Type: image/jpeg\r\nContent-Length: ${frame.size}\r\n\r\n".toByteArray())
                    out.write(frame)
                    out.write("\r\n".toByteArray())
                    out.flush()
                }
            }
        } catch (_: IOException) {
        } finally {
            // Runs on every exit, including an IOException from a viewer that disconnected
            // mid-write.
            viewers -= client
        }
    }

    fun stop() {
        stopped = true
        server?.close()
        viewers.forEach { it.close() }
        synchronized(lock) { lock.notifyAll() }
    }

    companion object {
        private const val BOUNDARY = "vistaframe"
    }
}
