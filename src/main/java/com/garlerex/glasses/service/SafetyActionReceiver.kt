/*
 * Routes the countdown notification's two actions to the app-wide SafetyManager, so a tap acts on
 * the same countdown the screen shows. Any other action is ignored.
 */
package com.garlerex.glasses.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garlerex.glasses.VistaApp

/** The countdown notification's "I'M OK — CANCEL" and "SEND SOS NOW" actions. */
class SafetyActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val safety = (context.applicationContext as VistaApp).safety
        when (intent.action) {
            SafetyManager.ACTION_SAFETY_CANCEL -> safety.cancelCountdown()
            SafetyManager.ACTION_SAFETY_SOS_NOW -> safety.sendSosNow()
        }
    }
}
