package com.garlerex.glasses.service

import kotlin.math.sqrt

/**
 * Suspects a fall when a free-fall dip (acceleration magnitude well below 1 g) is followed
 * within about a second by an impact spike (well above 2 g).
 */
class FallDetector {
    sealed interface FallEvent {
        data object ImpactSuspected : FallEvent
    }

    /** Time of the latest free-fall sample, or null when none is recent. */
    private var freeFallAt: Long? = null

    fun reset() {
        freeFallAt = null
    }

    fun processSample(xG: Float, yG: Float, zG: Float, timestampMs: Long): FallEvent? {
        val g = sqrt(xG * xG + yG * yG + zG * zG)
        if (g < FREE_FALL_G) {
            freeFallAt = timestampMs
            return null
        }
        val fall = freeFallAt ?: return null
        if (timestampMs - fall > WINDOW_MS) {
            freeFallAt = null
            return null
        }
        if (g > IMPACT_G) {
            freeFallAt = null
            return FallEvent.ImpactSuspected
        }
        return null
    }

    companion object {
        private const val FREE_FALL_G = 0.4f
        private const val IMPACT_G = 2.5f
        private const val WINDOW_MS = 1000L
    }
}
