/*
 * Runs one recording session per trip. An ACTION_START intent brings the service to the
 * foreground, inserts a Trip row, and then starts GPS sampling, the frame pipeline, optional
 * interval photos and an optional broadcast server. An ACTION_STOP intent records the trip's end
 * and tears all of these down. Frames flow from the provider to the segment recorder, the
 * broadcast server and moment detection. Moments and photos are written to the store, and their
 * follow-up work is queued on the app scope. The location callback, photo code and moment code all
 * share tripId, lastLoc, distanceM and photoCount.
 */
package com.garlerex.glasses.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.FrameDetector
import com.garlerex.glasses.ai.HeuristicDetector
import com.garlerex.glasses.ai.pixelsOf
import com.garlerex.glasses.ai.semantic.MemoryIndex
import com.garlerex.glasses.data.ConnectionState
import com.garlerex.glasses.data.Moment
import com.garlerex.glasses.data.Photo
import com.garlerex.glasses.data.TrackPoint
import com.garlerex.glasses.data.Trip
import com.garlerex.glasses.data.VideoFrame
import com.garlerex.glasses.mock.R
import com.garlerex.glasses.ui.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The trip/capture service. Owns, while a trip is active:
 *  - GPS location sampling (and stored track points)
 *  - video segments via [SegmentRecorder], with scene-change / AI "moment"
 *    detection saving clips
 *  - interval photo shots
 *  - the on-phone [BroadcastServer]
 */
class VistaService : Service(), LocationListener {

    /**
     * SupervisorJob keeps one failing child, such as the frame collector, from cancelling its
     * siblings. Every launch here runs on the Default dispatcher, and onDestroy cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app get() = applicationContext as VistaApp

    /**
     * -1 means no active trip. It is set only once insertTrip returns and is reset in stopTrip.
     * Photos and moments saved while it is -1 get a null tripId.
     */
    private var tripId: Long = -1L
    /**
     * Metres summed over the hops between consecutive GPS fixes; coarse network fixes add none.
     */
    private var distanceM: Double = 0.0
    private var lastLoc: Location? = null
    private var lastGpsLoc: Location? = null
    private var photoCount = 0
    /**
     * Epoch millis of the last accepted moment, used for the 25 s debounce. The initial 0 lets the
     * first trigger through.
     */
    private var lastMomentAt = 0L
    /**
     * Pixels of the previous frame, kept as the baseline for the scene-change comparison.
     */
    private var lastPixels: IntArray? = null
    private var frameJob: Job? = null
    private var intervalJob: Job? = null
    private var startJob: Job? = null
    private var broadcastServer: BroadcastServer? = null
    private var locationManager: LocationManager? = null
    private var lastFrame: VideoFrame? = null   // latest captured video frame

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    /**
     * A null intent, such as after a sticky restart, matches neither action and does nothing, so a
     * killed trip is not resumed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startTrip()
            ACTION_STOP -> stopTrip()
        }
        return START_STICKY
    }

    // ---- trip lifecycle ----

    private fun startTrip() {
        // Ignores a repeat start once the trip row exists or while it is being inserted.
        if (tripId != -1L || startJob?.isActive == true) return
        // startForeground is called before the asynchronous insert because a service started with
        // startForegroundService must enter the foreground promptly.
        val fgType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        startForeground(NOTIF_ID, tripNotification("Starting trip…"), fgType)

        startJob = scope.launch {
            val now = System.currentTimeMillis()
            // The name uses US-locale month abbreviations and 24-hour time.
            tripId = app.store.insertTrip(Trip(
                name = "Trip ${SimpleDateFormat("MMM d, HH:mm", Locale.US).format(now)}",
                startedAt = now,
            ))
            // Counters reset for each trip. The subsystems start only after tripId exists, so the
            // first track points carry it.
            distanceM = 0.0; photoCount = 0
            startLocation()
            startFrames()
            startIntervalShots()
            if (app.settings.broadcastOn()) startBroadcast()
            updateNotification()
        }
    }

    private fun startLocation() {
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        locationManager = lm
        try {
            // GPS reports every 3 s or 3 m and network every 5 s or 10 m. Both feed
            // onLocationChanged, so their fixes interleave. A missing permission throws
            // SecurityException, and the trip then continues without location.
            // This runs on a worker thread without a Looper, so the fixes are delivered on the main one.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 3f, this, mainLooper)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10f, this, mainLooper)
        } catch (e: SecurityException) { e.printStackTrace() }
    }

    override fun onLocationChanged(location: Location) {
        lastLoc = location
        app.safety.lastLocation = location
        // The first GPS fix only sets the baseline. For example, hops of 40 m and 60 m give
        // distanceM = 100.
        if (location.provider == LocationManager.GPS_PROVIDER) {
            lastGpsLoc?.let { distanceM += it.distanceTo(location) }
            lastGpsLoc = location
        }
        scope.launch {
            // Checked inside the coroutine, so fixes that arrive after stopTrip clears tripId are
            // not stored.
            if (tripId != -1L) {
                app.store.insertTrackPoint(TrackPoint(
                    tripId = tripId, lat = location.latitude, lon = location.longitude,
                    alt = if (location.hasAltitude()) location.altitude else null,
                    at = System.currentTimeMillis(),
                ))
            }
        }
    }

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    @Deprecated("deprecated")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    // ---- video frames + motion/moment detection + segment recording ----

    private fun startFrames() {
        // Published through the companion property so that onMomentTrigger and stopTrip reach the
        // same instance.
        val recorder = SegmentRecorder(scope, app.mediaDir("segments"))
        recorder.start()
        VistaService.recorder = recorder

        val det = app.detector
        // Clears detector state left over from a previous trip.
        det.reset() // fresh detector session for this trip
        frameJob = scope.launch {
            try {
                // Wait for the provider to actually be connected before reading frames.
                app.provider.connectionState().first { it is ConnectionState.Connected }
                app.provider.videoFrames().collect { frame ->
                    lastFrame = frame
                    VistaService.recorder?.ingest(frame)
                    broadcastServer?.pushFrame(frame.bitmap)
                    watchMoment(frame, det)
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    /** Motion / moment detection on each frame: scene changes first, then detected subjects. */
    private fun watchMoment(frame: VideoFrame, det: FrameDetector) {
        // pixelsOf yields the pixel array together with its width and height.
        val (px, w, h) = frame.bitmap.pixelsOf()

        // (1) larger frame-to-frame scene changes (turn/walk-to), needs a baseline.
        val last = lastPixels
        // If the frame size changes, the comparison is skipped and the new frame becomes the
        // baseline. Only a score above 0.28 counts as a scene change.
        if (last != null && last.size == px.size &&
            HeuristicDetector.sceneChangeScore(last, px) > 0.28f
        ) {
            onMomentTrigger(frame, "scene_change", "Scene change")
        }
        // Updated on every frame, so each comparison is against the immediately preceding frame.
        lastPixels = px

        // (2) present subjects reported by the detector ("presence" or "mlkit").
        val hits = det.detectPixels(px, w, h, frame.timestampMs)
            .filter { it.kind == "presence" || it.kind == "mlkit" }
        // Every hit triggers, but the debounce allows one moment per 25 s. A scene change on the
        // same frame takes that slot first.
        for (hit in hits) {
            // For example, "person" becomes "Person".
            val label = hit.label.replaceFirstChar { it.uppercase() }
            onMomentTrigger(frame, "subject", label)
        }
    }

    /** Debounces to at most one moment per 25s, then saves a clip snapshot + thumbnail. */
    private fun onMomentTrigger(frame: VideoFrame, reason: String, label: String) {
        val now = System.currentTimeMillis()
        // A trigger 10 s after the last accepted one is dropped, while one 25 s after passes.
        // lastMomentAt is set before the asynchronous save, so triggers during the save are
        // dropped too.
        if (now - lastMomentAt < 25_000) return
        lastMomentAt = now
        scope.launch {
            val dir = app.mediaDir("moments")
            val clipName = "moment_$now"
            // Null when no recorder is active; the moment is then stored with an empty clipPath.
            val clip = recorder?.snapshotMoment(dir, clipName)
            val thumb = saveThumb(frame.bitmap, dir, "${clipName}_thumb.jpg")
            val loc = lastLoc
            val m = Moment(
                tripId = if (tripId != -1L) tripId else null,
                clipPath = clip?.absolutePath ?: "", thumbPath = thumb,
                reason = reason, label = label, createdAt = now,
                lat = loc?.latitude, lon = loc?.longitude,
            )
            val id = app.store.insertMoment(m)
            // Best-effort follow-up; a failure here never affects the saved moment.
            try {
                // Launched on appScope so the work outlives this service's scope. The try only
                // guards the launch itself, not failures inside the coroutine.
                app.appScope.launch(Dispatchers.IO) {
                    MemoryFollowUp.momentFollowUp(this@VistaService, m, id)
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Width is fixed at 320 and height keeps the aspect ratio, so 1280x720 becomes 320x180.
     * Returns null on any failure, and the moment is then saved without a thumbnail.
     */
    private fun saveThumb(bmp: Bitmap, dir: File, name: String): String? = try {
        val out = File(dir, name)
        val w = 320
        val h = (bmp.height * w.toFloat() / bmp.width).toInt()
        val scaled = Bitmap.createScaledBitmap(bmp, w, h, true)
        FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, 70, it) }
        // createScaledBitmap can return the source bitmap itself. Only a new copy is recycled, so
        // the frame bitmap stays usable.
        if (scaled !== bmp) scaled.recycle()
        out.absolutePath
    } catch (e: Exception) { null }

    // ---- interval photo shots ----

    private fun startIntervalShots() {
        // A value of zero or less disables interval shots.
        val sec = app.settings.intervalShotSec()
        if (sec <= 0) return
        intervalJob = scope.launch {
            try {
                app.provider.connectionState().first { it is ConnectionState.Connected }
                // The first shot comes one interval after connecting, not immediately. The loop
                // ends only through cancellation, which the catch absorbs.
                while (true) {
                    delay(sec * 1000L)
                    takePhoto("interval")
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Returns the saved file path, or null if capture, write or insert throws. The file name is
     * kind_millis.jpg.
     */
    suspend fun takePhoto(kind: String): String? = try {
        val jpeg = app.provider.capturePhoto()
        val now = System.currentTimeMillis()
        val f = File(app.mediaDir("photos"), "${kind}_$now.jpg")
        f.writeBytes(jpeg)
        val loc = lastLoc
        val photo = Photo(
            tripId = if (tripId != -1L) tripId else null,
            path = f.absolutePath, takenAt = now,
            lat = loc?.latitude, lon = loc?.longitude, kind = kind,
        )
        val photoId = app.store.insertPhoto(photo)
        // AI-optional, additive only: indexes best-effort.
        try {
            app.appScope.launch(Dispatchers.IO) {
                // The copy carries the generated row id, so the index entry points at the stored
                // photo.
                MemoryIndex.indexOne(app, MemoryIndex.entryForPhoto(photo.copy(id = photoId)))
            }
        } catch (_: Throwable) {}
        // Counts photos of every kind. Together with distance, it is refreshed in the notification
        // only here and at trip start.
        photoCount++
        updateNotification()
        f.absolutePath
    } catch (e: Exception) { e.printStackTrace(); null }

    // ---- broadcasting ----

    private fun startBroadcast() {
        // Started only if the setting was on when the trip began.
        broadcastServer = BroadcastServer(app.settings.broadcastPort()).also { it.start() }
    }

    // ---- notification ----

    private fun updateNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // For example, 12345 m and 3 photos reads "12.3 km • 3 photos".
        val km = "%.1f km • %d photos".format(Locale.US, distanceM / 1000.0, photoCount)
        nm.notify(NOTIF_ID, tripNotification(km))
    }

    // ---- stop ----

    private fun stopTrip() {
        // Finds the trip row by scanning allTrips, then stores the end time and final distance
        // before anything is torn down.
        scope.launch {
            val id = tripId
            if (id != -1L) {
                try {
                    app.store.allTrips().find { it.id == id }?.let {
                        app.store.updateTrip(it.copy(endedAt = System.currentTimeMillis(), distanceM = distanceM))
                    }
                } catch (_: Exception) {}
            }
            // Cleared before the jobs stop, so pending track-point coroutines skip their insert.
            tripId = -1L
            frameJob?.cancel(); intervalJob?.cancel()
            // This is the companion's recorder, so clearing it also stops frames from reaching it.
            recorder?.stop(); recorder = null
            broadcastServer?.stop(); broadcastServer = null
            try { locationManager?.removeUpdates(this@VistaService) } catch (_: Exception) {}
            // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
            stopSelf()
        }
    }

    /**
     * Called on every create; creating a channel that already exists with the same id is harmless.
     */
    private fun ensureChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Trip recording", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Distinct request codes keep the stop and open PendingIntents separate. Tapping Stop delivers
     * ACTION_STOP to onStartCommand.
     */
    private fun tripNotification(text: String): Notification {
        val stop = PendingIntent.getService(
            this, 1, Intent(this, VistaService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_trip)
            .setContentTitle("VISTA trip recording")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(0, "Stop trip", stop)
            .build()
    }

    /**
     * Cancels any start or stop coroutine still running. Follow-ups already launched on appScope
     * keep going.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    companion object {
        const val CHANNEL_ID = "vista_trip"
        const val NOTIF_ID = 4402
        const val ACTION_START = "com.garlerex.glasses.ACTION_START_TRIP"
        const val ACTION_STOP = "com.garlerex.glasses.ACTION_STOP_TRIP"

        /** Currently-active segment recorder. */
        @Volatile var recorder: SegmentRecorder? = null
            private set

        fun start(context: Context) {
            val i = Intent(context, VistaService::class.java).setAction(ACTION_START)
            // Pairs with the immediate startForeground call in startTrip.
            context.startForegroundService(i)
        }
        fun stop(context: Context) {
            // If the service is not running, this creates it. stopTrip then finds tripId at -1 and
            // simply shuts the service down.
            context.startService(Intent(context, VistaService::class.java).setAction(ACTION_STOP))
        }
    }
}
