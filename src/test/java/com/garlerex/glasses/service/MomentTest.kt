/*
 * Tests the rolling segment recorder on its own and then inside a trip. The first test feeds
 * frames straight to SegmentRecorder and checks that only the newest MAX_SEGMENTS segments are
 * kept and that a moment clip is written as back-to-back JPEG frames. The second relies on the
 * app's shared store, settings and safety manager: a trip saves a moment with a thumbnail and an
 * index row, and an SOS text reports how many incident clips were copied out.
 */
package com.garlerex.glasses.service

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.telephony.SmsManager
import com.garlerex.glasses.app
import com.garlerex.glasses.count
import com.garlerex.glasses.data.VideoFrame
import com.garlerex.glasses.giveSmsASubscription
import com.garlerex.glasses.openAndConnect
import com.garlerex.glasses.startTrip
import com.garlerex.glasses.waitFor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MomentTest {

    @Test
    fun recorderKeepsRecentSegmentsAndCopiesThemOut() {
        // Segments are written under the "segments" media directory by work on the Default
        // dispatcher, so later checks poll with waitFor instead of asserting at once.
        val recorder = SegmentRecorder(CoroutineScope(Dispatchers.Default), app.mediaDir("segments"))
        recorder.start()
        val out = app.mediaDir("out")
        // Before any frame is ingested there is nothing to copy, so no clip file is returned.
        assertNull(recorder.snapshotMoment(out, "none"))
        val bmp = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)
        // two frames a segment, over eight segments
        val times = (0 until 8).flatMap { listOf(it * SegmentRecorder.SEGMENT_MS, it * SegmentRecorder.SEGMENT_MS + 1000) }
        times.forEach { recorder.ingest(VideoFrame(bmp, it, it)); Thread.sleep(30) }
        // Eight segments are fed but the count must settle at MAX_SEGMENTS, both in the incident
        // copies and on disk.
        waitFor { recorder.snapshotIncident(out).size == SegmentRecorder.MAX_SEGMENTS }
        waitFor { app.mediaDir("segments").list()!!.size == SegmentRecorder.MAX_SEGMENTS }
        // The clip is named after the second argument with an .mjpeg extension inside the given
        // directory.
        val clip = recorder.snapshotMoment(out, "m")!!
        assertEquals(File(out, "m.mjpeg"), clip)
        val bytes = clip.readBytes()
        // two JPEG frames one after another
        assertEquals(2, (0 until bytes.size - 1).count { bytes[it] == 0xFF.toByte() && bytes[it + 1] == 0xD8.toByte() })
        recorder.stop()
    }

    @Test
    fun aTripSavesAMomentAndAnSosCountsItsClips() {
        val service = startTrip(openAndConnect())
        // No moment is requested here: the trip is expected to save one by itself.
        waitFor { count("SELECT COUNT(*) FROM moments WHERE trip_id IS NOT NULL") == 1 }
        val (clip, thumb) = app.store.readableDatabase.rawQuery("SELECT clip_path, thumb_path FROM moments", null)
            .use { it.moveToFirst(); it.getString(0) to it.getString(1) }
        assertTrue(File(clip).length() > 0)
        // The saved thumbnail must decode to a bitmap 320 pixels wide.
        assertEquals(320, File(thumb).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.width)
        waitFor { count("SELECT COUNT(*) FROM memory_index WHERE kind = 'moment'") == 1 }

        // An SOS needs an emergency number, an SMS subscription and the manager armed before
        // sendSosNow is called.
        app.settings.setEmergencyPhone("+15550100")
        giveSmsASubscription()
        app.safety.setArmed(true)
        app.safety.sendSosNow()
        waitFor { app.safety.state.value == SafetyManager.State.SosSent }
        // Counted only after SosSent, so the incident copies made for the SOS are already on disk.
        val clips = app.mediaDir("incidents").list()!!.size
        assertTrue(clips >= 1)
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams.parts.joinToString("")
        assertTrue(sms, sms.contains("$clips video clip(s) saved"))
        // Delivering ACTION_STOP by hand ends the service, which clears the shared recorder.
        service.withIntent(Intent(app, VistaService::class.java).setAction(VistaService.ACTION_STOP)).startCommand(0, 2)
        waitFor { VistaService.recorder == null }
    }
}
