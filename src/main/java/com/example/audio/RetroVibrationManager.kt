/*
 * Gives haptic feedback for game events. The device's default vibrator is looked up once at
 * construction, through VibratorManager on Android 12 and later and through the older service
 * before that. Fixed one-shot or waveform effects then play only while enabled, and disabling also
 * cancels any running vibration.
 */
package com.example.audio

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class RetroVibrationManager(context: Context) {
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    @Volatile private var enabled = true

    fun setVibrationEnabled(enabled: Boolean) {
        this.enabled = enabled
        if (!enabled) runCatching { vibrator?.cancel() }
    }

    /**
     * createOneShot takes a length in milliseconds and an amplitude from 1 to 255.
     */
    fun vibrateClick() = vibrate(VibrationEffect.createOneShot(15, 90))
    fun vibrateEat() = vibrate(VibrationEffect.createOneShot(40, 170))

    // Three rising taps: short, short, long.
    fun vibrateLevelUp() = vibrate(
        VibrationEffect.createWaveform(longArrayOf(0, 40, 60, 40, 60, 120), intArrayOf(0, 150, 0, 200, 0, 255), -1)
    )

    fun vibrateDie() = vibrate(VibrationEffect.createOneShot(350, 255))

    private fun vibrate(effect: VibrationEffect) {
        if (!enabled) return
        // A missing VIBRATE permission or vibrator must not crash the game.
        runCatching { vibrator?.vibrate(effect) }
    }
}
