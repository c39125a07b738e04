package com.garlerex.glasses.data

import android.content.Context

/** User settings, kept in SharedPreferences. */
class VistaSettings(context: Context) {
    private val prefs = context.getSharedPreferences("vista_settings", Context.MODE_PRIVATE)

    var safetyArmed: Boolean
        get() = prefs.getBoolean("safety_armed", false)
        set(value) = prefs.edit().putBoolean("safety_armed", value).apply()

    /** Blank when no emergency contact is set. */
    fun emergencyPhone(): String = prefs.getString("emergency_phone", "") ?: ""
    fun setEmergencyPhone(phone: String) = prefs.edit().putString("emergency_phone", phone.trim()).apply()

    fun sosCountdownSec(): Int = prefs.getInt("sos_countdown_sec", 30)

    /** Seconds between interval photos during a trip; 0 turns them off. */
    fun intervalShotSec(): Int = prefs.getInt("interval_shot_sec", 0)
    fun setIntervalShotSec(sec: Int) = prefs.edit().putInt("interval_shot_sec", sec).apply()

    fun broadcastOn(): Boolean = prefs.getBoolean("broadcast_on", false)
    fun setBroadcastOn(on: Boolean) = prefs.edit().putBoolean("broadcast_on", on).apply()

    fun broadcastPort(): Int = prefs.getInt("broadcast_port", 8080)
}
