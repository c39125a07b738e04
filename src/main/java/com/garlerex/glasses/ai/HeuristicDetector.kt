package com.garlerex.glasses.ai

import kotlin.math.abs

/**
 * Pixel heuristics without a model. A "presence" is motion confined to a part of the frame
 * (a few cells of a grid) for several frames in a row while the rest of the frame stays.
 */
class HeuristicDetector : FrameDetector {
    private var previous: IntArray? = null
    private var movingFrames = 0

    override fun reset() {
        previous = null
        movingFrames = 0
    }

    override fun detectPixels(pixels: IntArray, w: Int, h: Int, timestampMs: Long): List<Detection> {
        val prev = previous
        previous = pixels
        if (prev == null || prev.size != pixels.size) {
            movingFrames = 0
            return emptyList()
        }
        val changed = IntArray(GRID * GRID)
        for (y in 0 until h) {
            val rowCell = y * GRID / h * GRID
            for (x in 0 until w) {
                val i = y * w + x
                if (differs(prev[i], pixels[i])) changed[rowCell + x * GRID / w]++
            }
        }
        val cellPixels = w * h / (GRID * GRID)
        val moving = changed.count { it > cellPixels * CELL_SHARE }
        movingFrames = if (moving in 1..MAX_MOVING_CELLS) movingFrames + 1 else 0
        return if (movingFrames >= MIN_FRAMES) listOf(Detection("presence", "moving subject")) else emptyList()
    }

    companion object {
        private const val GRID = 8
        /** A cell moves when more than this share of its pixels changed. */
        private const val CELL_SHARE = 0.01f
        /** More moving cells than this is the whole view changing, not a subject. */
        private const val MAX_MOVING_CELLS = GRID * GRID / 4
        private const val MIN_FRAMES = 3
        /** Per-channel difference that counts as a colour change rather than noise. */
        private const val TOLERANCE = 32

        /** Share (0..1) of pixels whose colour changed beyond a small tolerance between a and b. */
        fun sceneChangeScore(a: IntArray, b: IntArray): Float {
            if (a.isEmpty()) return 0f
            var n = 0
            for (i in a.indices) if (differs(a[i], b[i])) n++
            return n.toFloat() / a.size
        }

        private fun differs(p: Int, q: Int): Boolean =
            abs((p shr 16 and 0xFF) - (q shr 16 and 0xFF)) > TOLERANCE ||
                abs((p shr 8 and 0xFF) - (q shr 8 and 0xFF)) > TOLERANCE ||
                abs((p and 0xFF) - (q and 0xFF)) > TOLERANCE
    }
}
