package com.example.audio

import android.content.Context
import android.media.AudioTrack
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import com.example.FreshInstall
import com.example.game.SnakeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SoundVibrationTest {
    @get:Rule
    val install = FreshInstall()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val vibrator = shadowOf(context.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

    // Robolectric does not pass short[] writes to its audio listeners, so the track is read from
    // the manager after its sound thread has drained, which also makes "nothing played" exact.
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(vm: SnakeViewModel, name: String) = RetroSoundManager::class.java
        .getDeclaredField(name).apply { isAccessible = true }.get(vm.soundManager) as T

    private fun playing(vm: SnakeViewModel): Boolean {
        field<ExecutorService>(vm, "executor").submit {}.get(10, TimeUnit.SECONDS)
        return field<AudioTrack?>(vm, "currentTrack")?.playState == AudioTrack.PLAYSTATE_PLAYING
    }

    @Test
    fun togglesGateVibratorAndAudio() {
        val vm = install.viewModel()
        vm.toggleSound()
        vm.toggleVibration()
        assertFalse(playing(vm))
        assertFalse(vibrator.isVibrating)

        // Vibration back on: its click buzzes but stays silent while sound is off.
        vm.toggleVibration()
        assertTrue(vibrator.isVibrating)
        assertEquals(15L, vibrator.milliseconds)
        assertFalse(playing(vm))

        // Sound back on with vibration off: its click plays but does not buzz.
        vm.toggleVibration()
        ShadowVibrator.reset()
        vm.toggleSound()
        assertTrue(playing(vm))
        assertFalse(vibrator.isVibrating)
        assertEquals(0L, vibrator.milliseconds)
    }

    @Test
    fun disabledSettingsPersistIntoNewViewModel() {
        val first = install.viewModel()
        first.toggleSound()
        first.toggleVibration()

        val vm = install.viewModel()
        assertFalse(vm.gameState.value.soundEnabled)
        assertFalse(vm.gameState.value.vibrationEnabled)
        ShadowVibrator.reset()
        vm.setShowLeaderboard(false)
        assertFalse(playing(vm))
        assertFalse(vibrator.isVibrating)
    }
}
