/*
 * Plays a note's audio, fetching bytes only when the cache file keyed by note id is missing or
 * empty, then saving them there so later plays reuse it. A failed or null fetch returns without
 * calling the player.
 */
package om.tikram.app.feature.job

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import om.tikram.app.data.model.JobNote
import om.tikram.app.voice.VoicePlayer

/**
 * Play one note's audio, using the on-disk cache when it is already there.
 */
internal suspend fun playNoteAudio(
    context: Context,
    note: JobNote,
    audioOf: suspend (JobNote) -> ByteArray?,
    player: VoicePlayer,
) {
    val file = File(context.cacheDir, "job-note-${note.id}.m4a")
    val ready =
        if (file.exists() && file.length() != 0L) {
            file
        } else {
            val bytes =
                try {
                    audioOf(note)
                } catch (cancelled: CancellationException) {
                    // Rethrown so that cancelling the coroutine is not swallowed as a failed
                    // fetch.
                    throw cancelled
                } catch (_: Exception) {
                    null
                } ?: return
            file.writeBytes(bytes)
            file
        }
    player.toggle(note.id, ready)
}
