/*
 * Defines what the app expects from a glasses source, along with the value types that source
 * produces. Discovery and connection progress are StateFlows, so a screen can read them at any
 * time or combine them. A caller starts discovery, waits for a Found state, and connects to one of
 * its devices. Live frames and stills then come from videoFrames and capturePhoto.
 */
package com.garlerex.glasses.data

import android.graphics.Bitmap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** A source of glasses: discovery, connection, the live video and stills. */
interface GlassesProvider {
    val providerName: String
    fun discoveryState(): StateFlow<DiscoveryState>
    fun connectionState(): StateFlow<ConnectionState>
    fun startDiscovery()
    fun stopDiscovery()
    /**
     * Suspends until the attempt settles. The Boolean reports success, and a failure's reason can
     * show up as ConnectionState.Failed.
     */
    suspend fun connect(device: GlassesDevice): Boolean
    suspend fun disconnect()
    /**
     * Called without an argument, this asks for 640x360 frames at 10 fps, which are StreamConfig's
     * defaults.
     */
    fun videoFrames(config: StreamConfig = StreamConfig()): Flow<VideoFrame>
    /** A still photo as JPEG bytes. */
    suspend fun capturePhoto(): ByteArray
}

sealed interface DiscoveryState {
    data object Idle : DiscoveryState
    data object Scanning : DiscoveryState
    data class Found(val devices: List<GlassesDevice>) : DiscoveryState
}

sealed interface ConnectionState {
    data object Disconnected : ConnectionState
    data object Connecting : ConnectionState
    data class Connected(val device: GlassesDevice) : ConnectionState
    data class Failed(val reason: String) : ConnectionState
}

data class GlassesDevice(
    val id: String,
    val name: String,
    val model: String,
    val batteryPercent: Int,
)

data class StreamConfig(
    val width: Int = 640,
    val height: Int = 360,
    val fps: Int = 10,
)

data class VideoFrame(
    val bitmap: Bitmap,
    val timestampMs: Long,
    val sequence: Long,
)

/**
 * Subclasses IllegalStateException, so any handler for IllegalStateException catches it too.
 */
class NotConnectedException : IllegalStateException("Glasses are not connected")
