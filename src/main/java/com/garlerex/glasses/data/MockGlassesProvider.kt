/*
 * Simulates a glasses link: discovery and connection state live in two state flows that change
 * after fixed delays, and video and photos are drawn by SceneRenderer. Discovery always yields one
 * hard-coded device, and connect succeeds only for that device's id. videoFrames and capturePhoto
 * throw NotConnectedException unless the connection state is Connected when they are called, so
 * connect must complete first. The discovery timer and the video render loop both run in one
 * scope, which shutdown cancels.
 */
package com.garlerex.glasses.data

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

/**
 * Simulated smart glasses.
 *
 * "Connecting" here emulates paired glasses and "video" is a procedurally
 * animated outdoor scene (sky, mountains, ground, motion, timestamp).
 */
class MockGlassesProvider(
    private val context: Context
) : GlassesProvider {

    override val providerName = "Simulated link (mock)"

    /**
     * SupervisorJob keeps one failed child from cancelling the discovery timer or the shared video
     * loop, and the Default dispatcher keeps bitmap rendering off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val discovery = MutableStateFlow<DiscoveryState>(DiscoveryState.Idle)
    private val connection = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)

    private val fakeDevice = GlassesDevice(
        id = "mock-adventurer-01",
        name = "Meta Adventurer (Simulated)",
        model = "Adventurer",
        batteryPercent = 87
    )

    override fun discoveryState(): StateFlow<DiscoveryState> = discovery
    override fun connectionState(): StateFlow<ConnectionState> = connection

    override fun startDiscovery() {
        // A second call during a scan returns without launching another timer.
        if (discovery.value is DiscoveryState.Scanning) return
        discovery.value = DiscoveryState.Scanning
        scope.launch {
            delay(1500) // pretend to scan
            discovery.value = DiscoveryState.Found(listOf(fakeDevice))
        }
    }

    override fun stopDiscovery() {
        discovery.value = DiscoveryState.Idle
    }

    /**
     * Connecting is set first so observers see it during the 900 ms wait; the outcome depends only
     * on the id of the passed device.
     */
    override suspend fun connect(device: GlassesDevice): Boolean {
        connection.value = ConnectionState.Connecting
        delay(900)
        return if (device.id == fakeDevice.id) {
            connection.value = ConnectionState.Connected(fakeDevice)
            true
        } else {
            connection.value = ConnectionState.Failed("Unknown device")
            false
        }
    }

    /**
     * Resetting discovery to Idle means the Scanning guard will not skip the next startDiscovery.
     */
    override suspend fun disconnect() {
        stopDiscovery()
        connection.value = ConnectionState.Disconnected
    }

    /**
     * Set by the first videoFrames call and reused by later calls, so the width, height and fps of
     * the first StreamConfig apply to every collector.
     */
    private var shared: Flow<VideoFrame>? = null

    override fun videoFrames(config: StreamConfig): Flow<VideoFrame> {
        if (connection.value !is ConnectionState.Connected) throw NotConnectedException()
        // Single shared render loop: each frame is rendered once regardless
        // of how many collectors are attached.
        return shared ?: callbackFlow {
            val renderer = SceneRenderer(config.width, config.height)
            var seq = 0L
            // With WhileSubscribed(2000) this loop is cancelled two seconds after the last
            // collector leaves, and it restarts with a new renderer and seq back at 0 on the next
            // subscriber; replay = 1 gives a new collector the latest frame at once.
            while (true) {
                val now = System.currentTimeMillis()
                trySend(
                    VideoFrame(
                        bitmap = renderer.render(nowMs = now, seq = seq),
                        timestampMs = now,
                        sequence = seq
                    )
                )
                // The frame period in ms comes from fps clamped to 1..30: fps 60 gives 1000/30 =
                // 33 ms, and fps 0 gives 1000 ms. trySend drops a frame instead of suspending when
                // the buffer is full.
                seq++
                delay(1000L / config.fps.coerceIn(1, 30))
            }
        }.shareIn(scope, SharingStarted.WhileSubscribed(2000), replay = 1)
            .also { shared = it }
    }

    override suspend fun capturePhoto(): ByteArray {
        if (connection.value !is ConnectionState.Connected) throw NotConnectedException()
        // Render a full-resolution still as JPEG bytes.
        val renderer = SceneRenderer(width = 720, height = 1280)
        val bmp = renderer.render(System.currentTimeMillis(), 0L, still = true)
        val out = java.io.ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 92, out)
        // The bitmap is freed right after JPEG encoding at quality 92, because only the encoded
        // bytes leave this method.
        bmp.recycle()
        return out.toByteArray()
    }

    /** Cancels the provider's coroutine scope. */
    fun shutdown() = scope.cancel()
}
