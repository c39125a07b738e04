package com.garlerex.glasses

import android.app.Application
import com.garlerex.glasses.ai.FrameDetector
import com.garlerex.glasses.ai.HeuristicDetector
import com.garlerex.glasses.data.GlassesProvider
import com.garlerex.glasses.data.ProviderBinding
import com.garlerex.glasses.data.VistaSettings
import com.garlerex.glasses.data.VistaStore
import com.garlerex.glasses.service.SafetyManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Builds the app's shared parts once, at process start. */
class VistaApp : Application() {
    lateinit var provider: GlassesProvider
        private set
    lateinit var settings: VistaSettings
        private set
    lateinit var store: VistaStore
        private set
    lateinit var detector: FrameDetector
        private set
    lateinit var safety: SafetyManager
        private set

    /** Work that outlives a screen or a service, such as indexing. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        provider = ProviderBinding.create(this)
        settings = VistaSettings(this)
        store = VistaStore(this)
        detector = HeuristicDetector()
        safety = SafetyManager(this)
        if (settings.safetyArmed) safety.setArmed(true)
    }

    /** A folder under the app's files, created if needed. */
    fun mediaDir(name: String): File = File(filesDir, name).apply { mkdirs() }
}
