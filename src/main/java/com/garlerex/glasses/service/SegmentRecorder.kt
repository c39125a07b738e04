package com.garlerex.glasses.service

import android.graphics.Bitmap
import com.garlerex.glasses.data.VideoFrame
import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Keeps the trip's recent video in [dir] as short Motion-JPEG segments (JPEG frames one after
 * another), at most [MAX_SEGMENTS] of them. Frames are encoded and written on an IO coroutine,
 * off the frame collector's thread.
 */
class SegmentRecorder(private val scope: CoroutineScope, private val dir: File) {
    private val frames = Channel<VideoFrame>(8, BufferOverflow.DROP_OLDEST)
    private val lock = Any()
    /** Oldest first; the last one is being written. */
    private val segments = ArrayDeque<File>()
    private var out: OutputStream? = null
    private var segmentStart = 0L
    private var stopped = false
    private var job: Job? = null

    fun start() {
        job = scope.launch(Dispatchers.IO) {
            for (frame in frames) synchronized(lock) { write(frame) }
        }
    }

    fun ingest(frame: VideoFrame) {
        frames.trySend(frame)
    }

    private fun write(frame: VideoFrame) {
        if (stopped) return
        val current = out?.takeIf { frame.timestampMs - segmentStart < SEGMENT_MS } ?: run {
            out?.close()
            val file = File(dir, "segment_${frame.timestampMs}.mjpeg")
            segments.addLast(file)
            while (segments.size > MAX_SEGMENTS) segments.removeFirst().delete()
            segmentStart = frame.timestampMs
            BufferedOutputStream(file.outputStream()).also { out = it }
        }
        frame.bitmap.compress(Bitmap.CompressFormat.JPEG, 70, current)
        current.flush()
    }

    /** Copies the latest segment to [dir] as [name].mjpeg; null before the first frame. */
    fun snapshotMoment(dir: File, name: String): File? = synchronized(lock) {
        segments.lastOrNull()?.copyTo(File(dir, "$name.mjpeg"), overwrite = true)
    }

    /** Copies every kept segment to [dir]. */
    fun snapshotIncident(dir: File): List<File> = synchronized(lock) {
        segments.map { it.copyTo(File(dir, it.name), overwrite = true) }
    }

    fun stop() {
        frames.close()
        job?.cancel()
        synchronized(lock) {
            stopped = true
            out?.close()
            out = null
        }
    }

    companion object {
        const val SEGMENT_MS = 5_000L
        const val MAX_SEGMENTS = 6
    }
}
