package om.tikram.app.voice

import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Plays one note at a time and publishes its position in [state].
 *
 * A second tap on the note in hand pauses or resumes it; a different note
 * replaces the first.
 */
class VoicePlayer(private val scope: CoroutineScope) {

    private val mutable = MutableStateFlow(PlayState())
    val state: StateFlow<PlayState> = mutable.asStateFlow()

    private var player: MediaPlayer? = null
    private var ticker: Job? = null

    /** Play [file] for [key], or pause it if that is already the note in hand. */
    fun toggle(key: String, file: File) {
        val current = mutable.value
        val player = player

        // After loading() or failed() the key can match while player is null; this opens the file
        // afresh rather than resuming nothing.
        if (current.key == key && player != null) {
            if (current.playing) pause() else resume()
        } else {
            start(key, file, seekTo = 0)
        }
    }

    /**
     * Move the playhead to [fraction] of the note.
     *
     * If [key] is the note in hand, its player seeks in place. Otherwise, when a
     * [file] is given, the note is opened paused at that fraction.
     *
     * [knownMs] is a duration known from elsewhere, used when the player's own
     * duration is not yet available.
     */
    fun seek(key: String, file: File?, fraction: Float, knownMs: Long = 0L) {
        val current = mutable.value
        val player  = player

        when {
            current.key == key && player != null -> {
                // The span is written back into the state below, so later seeks reuse it.
                val span = Playback.spanMs(current.durationMs, knownMs)
                val to   = Playback.seekToMs(fraction, span)

                try {
                    player.seekTo(to.toInt())
                } catch (_: IllegalStateException) {
                    // The player is in a state that cannot seek; leave the state as it is.
                    return
                }

                // The state changes only after a seek that did not throw.
                mutable.value = current.copy(positionMs = to, durationMs = span)
            }

            // seekTo = -1 makes start use seekPercent, and playing = false leaves the note paused
            // at that point.
            file != null -> start(
                key         = key,
                file        = file,
                seekTo      = -1,
                seekPercent = fraction,
                knownMs     = knownMs,
                playing     = false,
            )
        }
    }

    /**
     * Show [key] as the note in hand while its file is still being fetched.
     *
     * Stops whatever was playing.
     */
    fun loading(key: String) {
        // stop() resets the state to an empty PlayState, so the loading state is set only after
        // it.
        stop()
        mutable.value = PlayState(key = key, loading = true)
    }

    /** The fetch for [key] failed; marked only if it is still the note in hand. */
    fun failed(key: String) {
        // If a later loading() has put another key in hand, a stale failure leaves that note
        // unmarked.
        if (mutable.value.key == key) mutable.value = PlayState(key = key, failed = true)
    }

    fun pause() {
        val player = player ?: return

        try {
            if (player.isPlaying) player.pause()
        } catch (_: IllegalStateException) {}

        // Cancelled before the position is read, so no later tick overwrites the paused position.
        ticker?.cancel()
        mutable.value = mutable.value.copy(playing = false, positionMs = positionOf(player))
    }

    fun stop() {
        ticker?.cancel()

        player?.let {
            try {
                it.stop()
            } catch (_: IllegalStateException) {}
            // Released even when stop() throws.
            it.release()
        }

        // Clearing player also ends the tick loop, which checks identity against it.
        player = null
        mutable.value = PlayState()
    }

    /**
     * Stop [key] if it is the note still in hand — and only then, so other
     * audio is left alone.
     */
    fun release(key: String) {
        if (mutable.value.key == key) stop()
    }

    private fun resume() {
        val player = player ?: return

        try {
            player.start()
        } catch (_: IllegalStateException) {
            // The player can no longer play; drop it.
            stop()
            // stop() has already reset the state, so playing is not set to true.
            return
        }

        mutable.value = mutable.value.copy(playing = true)
        tick(player)
    }

    /**
     * Open [file] for [key], position it, and play it if [playing].
     *
     * [seekTo] places the head in milliseconds when it is not negative; otherwise
     * [seekPercent] is applied to the duration.
     */
    private fun start(
        key: String,
        file: File,
        seekTo: Long,
        seekPercent: Float = 0f,
        knownMs: Long = 0L,
        playing: Boolean = true,
    ) {
        // Only one MediaPlayer exists at a time; stopping also ends the old ticker.
        stop()

        val next = MediaPlayer()

        try {
            next.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )

            next.setDataSource(file.absolutePath)
            next.prepare()
        } catch (_: Exception) {
            next.release()

            // Show the failure rather than leave the bubble unchanged.
            mutable.value = PlayState(key = key, failed = true)
            return
        }

        // MediaPlayer reports -1 when the duration is unavailable; coercing to 0 lets spanMs fall
        // back to knownMs.
        val reported = next.duration.toLong().coerceAtLeast(0)
        val span     = Playback.spanMs(reported, knownMs)

        val landAt = when {
            // A millisecond target is clamped to the span, e.g. 5000 with a span of 3000 lands at
            // 3000; with no span there is no upper bound.
            seekTo >= 0 -> seekTo.coerceIn(0, if (span > 0) span else Long.MAX_VALUE)
            else        -> Playback.seekToMs(seekPercent, span)
        }

        // A prepared player already sits at 0, so no seek is needed then.
        if (landAt > 0) next.seekTo(landAt.toInt())

        // At the end, stop ticking and rewind to the start.
        next.setOnCompletionListener {
            // The player is kept, so a later toggle on the same key resumes it from 0.
            ticker?.cancel()
            mutable.value = mutable.value.copy(playing = false, positionMs = 0)
            try {
                it.seekTo(0)
            } catch (_: IllegalStateException) {}
        }

        // Set before tick(), whose loop runs only while this is the current player.
        player = next
        mutable.value = PlayState(
            key = key, playing = playing, positionMs = landAt, durationMs = span,
        )

        if (playing) {
            next.start()
            tick(next)
        }
    }

    /**
     * Publish the position of [player] every [TICK_MS] while it is the current
     * player.
     */
    private fun tick(player: MediaPlayer) {
        ticker?.cancel()
        ticker = scope.launch {
            // The identity check ends the loop once the player is replaced or cleared, even if its
            // cancel was missed.
            while (isActive && this@VoicePlayer.player === player) {
                mutable.value = mutable.value.copy(positionMs = positionOf(player))
                delay(TICK_MS)
            }
        }
    }

    /** Zero if the player cannot be asked. */
    private fun positionOf(player: MediaPlayer): Long =
        try { player.currentPosition.toLong() } catch (_: IllegalStateException) { 0L }

    companion object {
        /**
         * Ten position updates a second.
         */
        const val TICK_MS = 100L
    }
}
