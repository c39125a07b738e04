/*
 * Checks HeuristicDetector on synthetic 80x80 frames. A 6x6 white block on grey stands in for a
 * subject. Moving it 4 pixels per frame must trigger presence, while a still scene or a flipping
 * background must not.
 */
package com.garlerex.glasses.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HeuristicDetectorTest {
    private val w = 80
    private val h = 80
    private val grey = 0xFF808080.toInt()

    @Test
    fun sceneChangeScoreIsTheShareOfChangedPixels() {
        val a = IntArray(100) { grey }
        assertEquals(0f, HeuristicDetector.sceneChangeScore(a, a.copyOf()), 0f)
        // a change within the tolerance is noise
        assertEquals(0f, HeuristicDetector.sceneChangeScore(a, IntArray(100) { 0xFF858585.toInt() }), 0f)
        // Half the pixels change to a colour whose red channel differs from grey by 112, beyond
        // the tolerance of 32, so the score is 50/100 = 0.5.
        assertEquals(0.5f, HeuristicDetector.sceneChangeScore(a, IntArray(100) { if (it < 50) grey else 0xFF1040F0.toInt() }), 0f)
        assertEquals(1f, HeuristicDetector.sceneChangeScore(a, IntArray(100) { 0xFF000000.toInt() }), 0f)
    }

    /** A grey frame with a white 6x6 block at x. */
    private fun frame(x: Int, background: Int = grey) =
        IntArray(w * h) { i -> if (i % w in x until x + 6 && i / w in 30 until 36) -1 else background }

    private fun detections(frames: List<IntArray>): List<Detection> {
        val d = HeuristicDetector()
        return frames.flatMapIndexed { i, px -> d.detectPixels(px, w, h, i * 100L) }
    }

    @Test
    fun presenceIsASubjectMovingWhileTheRestStays() {
        // Frame 0 only primes the detector. Frames 1 to 3 make three moving frames in a row, so
        // the first detection comes from the fourth frame.
        val found = detections(List(5) { frame(10 + it * 4) })
        assertEquals(Detection("presence", "moving subject"), found.first())
        // nothing moves
        assertTrue(detections(List(5) { frame(10) }).isEmpty())
        // the whole view changes
        assertTrue(detections(List(5) { frame(10 + it * 4, if (it % 2 == 0) grey else 0xFF000000.toInt()) }).isEmpty())
    }
}
