/*
 * Plays a vibration chosen by a kind string: a two-pulse pattern for "indicator", a 600 ms buzz
 * for "fuel_low" and a 250 ms buzz for any other kind. Nothing plays if there is no vibrator
 * service.
 */
package com.torvitra.pitwall.wear

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

object Haptics {
    fun play(context: Context, kind: String) {
        val effect = when (kind) {
            // Two-pulse rhythm for turn signals.
            "indicator" -> VibrationEffect.createWaveform(longArrayOf(0, 70, 110, 70), -1)
            // Longer single buzz for low fuel.
            "fuel_low" -> VibrationEffect.createOneShot(600, VibrationEffect.DEFAULT_AMPLITUDE)
            else -> VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE)
        }
        context.getSystemService(Vibrator::class.java)?.vibrate(effect)
    }
}
