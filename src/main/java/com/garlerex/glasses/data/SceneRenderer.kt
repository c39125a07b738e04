/*
 * Draws one frame of an outdoor scene into a new ARGB_8888 bitmap on each render call. Every
 * moving element is computed from the wall-clock time passed in, so the same nowMs and seq always
 * give the same picture. Cloud and bird start positions are fixed once per instance by a seeded
 * generator. One Paint is shared by all drawing steps, including mountainLayer. Each step
 * therefore sets the color, shader or stroke width it needs, and the shader and stroke width are
 * reset afterwards.
 */
package com.garlerex.glasses.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

/**
 * Procedural outdoor scene drawn with Canvas primitives: sky gradient, sun,
 * drifting clouds, two mountain layers, ground, trail, trees, a walking
 * hiker and birds. Motion is driven by wall-clock time, the sky cycles
 * through simulated day phases, and a HUD shows timestamp and frame sequence.
 */
internal class SceneRenderer(
    val width: Int,
    val height: Int
) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 30f
        setShadowLayer(4f, 2f, 2f, Color.BLACK and 0xAA000000.toInt())
    }

    private val random = Random(42) // deterministic cloud/bird layout
    /**
     * Each pair is a starting horizontal fraction in 0..1 and a vertical fraction of the height,
     * which lies in 0.05..0.35 for clouds.
     */
    private val clouds = List(6) { random.nextFloat() to (random.nextFloat() * 0.3f + 0.05f) }
    /**
     * Bird heights lie in 0.15..0.40 of the height.
     */
    private val birds = List(5) { random.nextFloat() to (random.nextFloat() * 0.25f + 0.15f) }

    /**
     * Each call allocates a new bitmap that the caller owns; capturePhoto recycles its bitmap
     * after encoding.
     */
    fun render(nowMs: Long, seq: Long, still: Boolean = false): Bitmap {
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        val t = (nowMs / 1000f)
        // Whole seconds modulo 180 give a 0..1 phase. For example, 90 s into the loop gives 0.5,
        // which lands in the night branch because the when checks run in order and the first match
        // wins.
        val dayPhase = ((nowMs / 1000L) % 180L) / 180f // 3-min simulated day loop
        val skyTop: Int
        val skyBottom: Int
        val sunColor: Int
        when {
            dayPhase < 0.35f -> { // morning
                skyTop = 0xFF87CEEB.toInt(); skyBottom = 0xFFE0F6FF.toInt(); sunColor = 0xFFFFF3B0.toInt()
            }
            dayPhase < 0.5f -> { // golden hour
                skyTop = 0xFF5D4A7A.toInt(); skyBottom = 0xFFFF9E6B.toInt(); sunColor = 0xFFFFF3B0.toInt()
            }
            dayPhase < 0.85f -> { // night
                skyTop = 0xFF0D1B2A.toInt(); skyBottom = 0xFF1B2A4A.toInt(); sunColor = 0xFFE8EAF6.toInt()
            }
            else -> { // dawn
                skyTop = 0xFF7A8BA8.toInt(); skyBottom = 0xFFFFD9A0.toInt(); sunColor = 0xFFE8EAF6.toInt()
            }
        }

        // Sky gradient
        paint.shader = LinearGradient(0f, 0f, 0f, height * 0.7f, skyTop, skyBottom, Shader.TileMode.CLAMP)
        // The sky fills the top 70% of the height, and the ground drawn later from 68% covers its
        // lower edge.
        c.drawRect(0f, 0f, width.toFloat(), height * 0.7f, paint)
        // The shader is cleared because the shared paint would otherwise fill every later shape
        // with the gradient.
        paint.shader = null

        // Sun/moon
        val sunX = width * (0.15f + 0.7f * ((t / 120f) % 1f))
        // The sun crosses from 0.15 to 0.85 of the width every 120 s and then jumps back; at t mod
        // 120 = 60 it sits at mid-width.
        val sunY = height * 0.18f
        paint.color = sunColor
        c.drawCircle(sunX, sunY, width * 0.07f, paint)

        // Clouds (drift)
        paint.color = 0xAAFFFFFF.toInt()
        // Drift wraps modulo 1.2 and is shifted by -0.1, so each cloud travels from 0.1 of the
        // width off the left edge to 0.1 past the right. Higher indices move faster: i = 5 gives a
        // factor of 2.
        clouds.forEachIndexed { i, (seedX, relY) ->
            val drift = (seedX + t * 0.004f * (1f + i * 0.2f)) % 1.2f - 0.1f
            val cx = width * drift
            val cy = height * relY
            c.drawOval(cx, cy, cx + width * 0.22f, cy + height * 0.03f, paint)
            c.drawOval(cx + width * 0.05f, cy - height * 0.015f, cx + width * 0.2f, cy + height * 0.02f, paint)
        }

        // Mountains (two parallax layers)
        mountainLayer(c, t, baseFrac = 0.55f, amplitude = 0.10f, color = 0xFF5C6E7E.toInt(), parallax = 0f)
        // The nearer layer scales time by 1.6 so it scrolls faster, and its phase offset of 40
        // keeps its peaks out of line with the far layer.
        mountainLayer(c, t * 1.6f, baseFrac = 0.62f, amplitude = 0.13f, color = 0xFF455A64.toInt(), parallax = 40f)

        // Ground / trail
        paint.color = if (dayPhase in 0.25f..0.75f) 0xFF2E4A35.toInt() else 0xFF3E5A3A.toInt()
        // The ground uses the darker shade when dayPhase is in 0.25..0.75. These bounds differ
        // from the sky's phase boundaries.
        c.drawRect(0f, height * 0.68f, width.toFloat(), height.toFloat(), paint)

        // Trail up the middle
        paint.color = 0xFF8D6E63.toInt()
        val trailWidth = width * 0.16f
        c.drawRect(width / 2f - trailWidth / 2, height * 0.68f, width / 2f + trailWidth / 2, height.toFloat(), paint)

        // Trees flanking
        paint.color = 0xFF1B3320.toInt()
        for (i in 0 until 7) {
            // Positions step by 0.173 and wrap modulo 1, so i = 6 gives 1.088, which wraps to
            // 0.088 of the width. i % 3 picks one of three depth rows and i % 4 one of four sizes.
            val tx = width * ((i * 0.173f + 0.05f) % 1f)
            val ty = height * (0.72f + (i % 3) * 0.08f)
            val size = height * (0.05f + (i % 4) * 0.012f)
            c.drawRect(tx - size * 0.08f, ty - size * 0.4f, tx + size * 0.08f, ty, paint)
            c.drawOval(tx - size * 0.35f, ty - size * 1.1f, tx + size * 0.35f, ty - size * 0.3f, paint)
        }

        // Hiker walking, figure bobs
        val hikerX = width * (0.35f + 0.3f * (0.5f + 0.5f * sin(t * 0.5f)))
        // hikerX swings between 0.35 and 0.65 of the width on a sine with a period of about 12.6
        // s.
        val hikerY = height * 0.86f
        val bob = sin(t * 6f) * height * 0.004f
        paint.color = 0xFF10241A.toInt()
        val s = height * 0.045f
        c.drawCircle(hikerX, hikerY - s * 1.7f + bob, s * 0.32f, paint) // head
        c.drawRect(hikerX - s * 0.28f, hikerY - s * 1.4f + bob, hikerX + s * 0.28f, hikerY - s * 0.5f + bob, paint) // body
        // The left leg ignores bob and the right leg takes half of it, so both feet stay on the
        // ground line while the body moves.
        c.drawRect(hikerX - s * 0.22f, hikerY - s * 0.5f, hikerX - s * 0.02f, hikerY, paint) // leg
        c.drawRect(hikerX + s * 0.02f, hikerY - s * 0.5f + bob * 0.5f, hikerX + s * 0.22f, hikerY, paint) // leg
        paint.color = 0xFFB33A2B.toInt()
        c.drawRect(hikerX + s * 0.28f, hikerY - s * 1.35f + bob, hikerX + s * 0.55f, hikerY - s * 0.7f + bob, paint) // backpack

        // Birds
        paint.color = 0xFF263238.toInt()
        paint.strokeWidth = 4f
        birds.forEach { (seedX, relY) ->
            val bird = ((seedX + t * 0.01f) % 1.2f - 0.1f)
            val bx = bird * width
            // Each bird's seedX offsets its sway and wing-beat phase so the birds do not flap
            // together; wing moves the wing tip by up to 8 px either way.
            val by = height * relY + sin(t * 3f + seedX * 20f) * 8f
            val wing = sin(t * 10f + seedX * 30f) * 8f
            c.drawLine(bx - 18f, by, bx, by - 8f - wing, paint)
            c.drawLine(bx, by - 8f - wing, bx + 18f, by, paint)
        }
        // The stroke width is reset so the shared paint does not carry it into the next frame.
        paint.strokeWidth = 0f

        // HUD: timestamp + frame sequence
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)
        // SimpleDateFormat formats in the default time zone, and Locale.US keeps the digits ASCII.
        c.drawText("VISTA SIM  ${fmt.format(nowMs)}  f$seq", 24f, height - 32f, textPaint)

        return bmp
    }

    /**
     * Traces a ridge by sampling every 12 px from the left edge, then closes the shape back along
     * the base line. Because the sine is taken as an absolute value, every point sits at or above
     * the base line, and peaks rise by at most amplitude times the height.
     */
    private fun mountainLayer(
        c: Canvas,
        t: Float,
        baseFrac: Float,
        amplitude: Float,
        color: Int,
        parallax: Float
    ) {
        paint.color = color
        val path = Path()
        path.moveTo(0f, height * baseFrac)
        var x = 0f
        while (x <= width) {
            // A frequency of 0.008 rad/px gives a sine period of about 785 px, and abs halves it,
            // so peaks recur about every 393 px; the t * 0.02 term slides the ridge slowly.
            val wave = sin(x * 0.008f + parallax + t * 0.02f)
            val y = height * baseFrac - abs(wave) * height * amplitude
            path.lineTo(x, y)
            x += 12f
        }
        path.lineTo(width.toFloat(), height * baseFrac)
        path.close()
        c.drawPath(path, paint)
    }
}
