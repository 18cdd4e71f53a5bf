/*
 * Sends the recorded file with the trimmed heard text through a guard that is told whether any
 * note is not mine and reports whether the send went ahead. Only then is the recording deleted,
 * the review and text cleared, and the notes reloaded. Exceptions other than cancellation set
 * failed.
 */
package om.tikram.app.feature.job

import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import om.tikram.app.data.model.JobNote

/** Posts the reviewed recording plus the heard words as one voice note. */
internal suspend fun sendVoiceNote(
    guard: suspend (Boolean, suspend () -> Unit) -> Boolean,
    file: File,
    load: suspend () -> List<JobNote>,
    busy: MutableState<Boolean>,
    notes: MutableState<List<JobNote>>,
    sendVoice: suspend (File, String) -> Unit,
    heard: MutableState<String>,
    review: MutableState<File?>,
    failed: MutableState<Boolean>,
) {
    busy.value = true
    try {
        val sent = guard(notes.value.any { !it.mine }) { sendVoice(file, heard.value.trim()) }
        if (sent) {
            file.delete()
            review.value = null
            heard.value = ""
            notes.value = load()
            failed.value = false
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        failed.value = true
    } finally {
        // Done in finally so that busy clears after a success, a refusal, a failure or a
        // cancellation.
        busy.value = false
    }
}
