/*
 * Plays short square-wave chiptune effects without blocking the caller. Each public play method
 * hands a fixed note list to play(), which queues a task on one daemon executor. That task stops
 * the previous track, turns the notes into 16-bit mono PCM and starts a new AudioTrack that holds
 * the whole sequence. The muted flag is read both before and after queueing, and setMuted(true)
 * and release() each queue a stop of the current track; once release() shuts the executor down,
 * submit() drops every later request.
 */
package com.example.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Every note of d ms becomes d * 22050 / 1000 samples, rounded down: 40 ms gives 882.
 */
private const val SAMPLE_RATE = 22050
private const val AMPLITUDE = 6000.0
/**
 * Fade length in samples, about 3.6 ms at this rate; a note shorter than 80 samples fades over its
 * whole length and never reaches full volume.
 */
private const val FADE_SAMPLES = 80.0
/**
 * Lower bound on the buffer size: playClick's 20 ms is 441 samples or 882 bytes, so it gets 4096.
 */
private const val MIN_BUFFER_BYTES = 4096

class RetroSoundManager(@Suppress("UNUSED_PARAMETER") context: Context) {
    // One daemon thread builds and starts every track, so the caller never blocks.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "retro-sound").apply { isDaemon = true }
    }

    @Volatile private var muted = false

    // Touched only on the executor thread; a new sound cuts off the previous one.
    private var currentTrack: AudioTrack? = null

    fun setMuted(muted: Boolean) {
        this.muted = muted
        if (muted) submit { stopCurrent() }
    }

    fun playClick() = play(Note(1200, 20))
    fun playEat() = play(Note(660, 40), Note(990, 50))
    fun playLevelUp() = play(Note(523, 70), Note(659, 70), Note(784, 70), Note(1047, 140))
    fun playFanfare() = play(Note(392, 90), Note(523, 90), Note(659, 90), Note(784, 180), Note(0, 40), Note(659, 90), Note(784, 300))
    fun playBonusEat() = play(Note(880, 40), Note(1175, 40), Note(1760, 70))
    fun playPowerUp() = play(Note(440, 35), Note(554, 35), Note(659, 35), Note(880, 35), Note(1109, 35), Note(1319, 80))
    fun playDie() = play(Note(494, 120), Note(415, 120), Note(349, 120), Note(262, 320))
    fun playAchievement() = play(Note(1047, 60), Note(1319, 60), Note(1568, 60), Note(2093, 180))

    fun release() {
        submit { stopCurrent() }
        // shutdown() still runs the stop that was queued just before it, then lets the thread end.
        executor.shutdown()
    }

    private fun play(vararg notes: Note) {
        if (muted) return
        submit {
            // Checked again because setMuted(true) can arrive after this task was queued.
            if (muted) return@submit
            stopCurrent()
            val pcm = synthesize(notes)
            val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()
            val format = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()
            // The buffer holds the whole sequence, so write() returns before play().
            val track = AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(format)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(maxOf(pcm.size * 2, MIN_BUFFER_BYTES))
                .build()
            // Stored before playback so that the next sound, muting or release() can stop and free
            // this track on the same thread.
            currentTrack = track
            track.write(pcm, 0, pcm.size)
            track.play()
        }
    }

    private fun submit(task: () -> Unit) {
        if (executor.isShutdown) return
        // Audio failures must never crash the game, so they are dropped.
        runCatching { executor.execute { runCatching(task) } }
    }

    private fun stopCurrent() {
        currentTrack?.let { track ->
            runCatching { track.stop() }
            track.release()
        }
        currentTrack = null
    }

    private fun synthesize(notes: Array<out Note>): ShortArray {
        // total and each per-note count use the same integer formula, so the offsets end exactly
        // at the end of the array.
        val total = notes.sumOf { it.durationMs * SAMPLE_RATE / 1000 }
        val pcm = ShortArray(total)
        var offset = 0
        for (note in notes) {
            val count = note.durationMs * SAMPLE_RATE / 1000
            // A frequency of 0 is a rest and leaves the samples silent.
            if (note.frequency > 0) {
                // Samples per half cycle: at 660 Hz this is 22050 / 1320 ≈ 16.7, so the wave flips
                // sign about every 17 samples.
                val halfPeriod = SAMPLE_RATE / (2.0 * note.frequency)
                for (i in 0 until count) {
                    // A short linear fade at the note's end avoids clicks between notes.
                    val fade = minOf(1.0, (count - i) / FADE_SAMPLES)
                    val high = (i / halfPeriod).toInt() % 2 == 0
                    pcm[offset + i] = ((if (high) AMPLITUDE else -AMPLITUDE) * fade).toInt().toShort()
                }
            }
            offset += count
        }
        return pcm
    }

    private class Note(val frequency: Int, val durationMs: Int)
}
