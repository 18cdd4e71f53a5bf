package om.tikram.app.feature.job

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import om.tikram.app.data.model.JobNote

/** Sends the dictated [words]. [guard] is told whether any note so far is someone
 *  else's and runs the send; only when it reports the note sent is the draft
 *  cleared and the notes reloaded. */
internal suspend fun sendDictatedNote(
    guard: suspend (Boolean, suspend () -> Unit) -> Boolean,
    load: suspend () -> List<JobNote>,
    busy: MutableState<Boolean>,
    stopDictate: () -> Unit,
    notes: MutableState<List<JobNote>>,
    sendText: suspend (String) -> Unit,
    words: String,
    draft: MutableState<String>,
    failed: MutableState<Boolean>,
) {
    busy.value = true; stopDictate()
    // Cancellation is rethrown so the coroutine still stops; any other exception only sets failed
    // and keeps the draft, while busy is always cleared.
    try {
        // Taken from the notes held before this send, not from the reloaded list.
        val otherNoted = notes.value.any { !it.mine }
        if (guard(otherNoted) { sendText(words) })
            { draft.value = ""; notes.value = load(); failed.value = false }
    } catch (c: CancellationException) { throw c }
    catch (e: Exception) { failed.value = true }
    finally { busy.value = false }
}
