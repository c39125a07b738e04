package com.garlerex.glasses.ai

import android.graphics.Bitmap

/** Something a detector found in a frame, e.g. kind "presence". */
data class Detection(val kind: String, val label: String)

/** Looks at successive frames' pixels (ARGB) and reports what it finds. */
interface FrameDetector {
    /** Forgets the frames seen so far. */
    fun reset()
    fun detectPixels(pixels: IntArray, w: Int, h: Int, timestampMs: Long): List<Detection>
}

/** The bitmap's ARGB pixels, with its width and height. */
fun Bitmap.pixelsOf(): Triple<IntArray, Int, Int> {
    val px = IntArray(width * height)
    getPixels(px, 0, width, 0, 0, width, height)
    return Triple(px, width, height)
}
