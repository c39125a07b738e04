package com.garlerex.glasses.data

import android.content.Context

/**
 * Creates the [GlassesProvider] used by the app; currently the
 * [MockGlassesProvider].
 */
object ProviderBinding {
    /**
     * Each call builds a new provider with its own scope and state.
     */
    fun create(context: Context): GlassesProvider = MockGlassesProvider(context)
}
