package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withTimeout
import om.tikram.app.R
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.data.repo.Polling
import om.tikram.app.data.repo.Remote
import om.tikram.app.feature.ask.ChatLine

private fun askViewMessagesRemote(remote: State<Remote<List<Message>>>): Remote<List<Message>> = remote.value

private fun askViewSpecRemote(spec: State<Remote<JobSpec>>): Remote<JobSpec> = spec.value

/** The ask thread's messages after the thread's start point, as chat lines. */
@Composable
fun rememberThreadHistory(model: FlowModel): List<ChatLine> {
    LaunchedEffect(Unit) { model.ensureThread() }
    val threadId = model.threadId
    // Stays Loading until ensureThread sets a thread id.
    val fetch = { if (threadId == null) flowOf(Remote.Loading) else model.backend.ask.messages(threadId) }
    val remote = rememberRemote(threadId, fetch = fetch)
    val fromSeq = model.askFromSeq
    // A negative start point shows no history at all.
    val messages = if (fromSeq < 0) {
        emptyList()
    } else {
        threadHistoryRemote(remote).valueOrNull.orEmpty().filter { it.seq > fromSeq }
    }
    // Load older pages while a gap remains between the thread's start point and the
    // earliest loaded message.
    val oldest = messages.minOfOrNull { it.seq }
    LaunchedEffect(threadId, fromSeq, oldest) {
        threadId ?: return@LaunchedEffect
        if (fromSeq < 0 || oldest == null) return@LaunchedEffect
        // A gap exists only if a sequence number is skipped. For example, fromSeq 10 with oldest
        // 12 means 11 is missing, while oldest 11 is contiguous.
        if (oldest > fromSeq + 1) model.backend.ask.loadOlder(threadId)
    }
    return conversationHistory(
        messages = messages,
        photoLabel = stringResource(R.string.flow_photo_attached),
        threadScope = threadId,
    )
}

private fun threadHistoryRemote(remote: State<Remote<List<Message>>>): Remote<List<Message>> = remote.value

/** Up to 4 attempts with backoff for one question; true once handled, false when given up. */
internal suspend fun loadQuestionRetrying(
    model: FlowModel,
    id: String,
    threadId: String?,
    fromSeq: Long,
): Boolean {
    var failures = 0
    // Attempts stop early once the thread or start point changes, so a stale question is never
    // retried.
    while (failures < 4 && model.threadId == threadId && model.askFromSeq == fromSeq) {
        // The first attempt runs at once; later ones wait backoffMs(1..3).
        if (failures > 0) delay(Polling.backoffMs(failures))
        try {
            val fetched = withTimeout(15_000) {
                refreshQuestion(model.questions[id]) { fetchQuestionFrom(model, id) }
            }
            // Only write back while still on the same thread and start point.
            if (model.threadId == threadId && model.askFromSeq == fromSeq) {
                // Null means the cached question was already resolved; nothing is written, but it
                // still counts as handled.
                fetched ?: return true
                model.questions[id] = fetched
            }
            return true
        } catch (timeout: TimeoutCancellationException) {
            // A timeout counts as a failed attempt.
            failures += 1
        } catch (cancel: CancellationException) {
            // TimeoutCancellationException is a CancellationException, so it has to be caught
            // above. Rethrowing here keeps coroutine cancellation from being swallowed by the
            // generic Exception catch below.
            throw cancel
        } catch (retryable: Exception) {
            // A retryable failure backs off and tries again; any other stops the attempts.
            failures += 1
            if (!Polling.retryable(retryable)) return false
        }
    }
    return false
}

/**
 * Fetches the question again when the on-device [cached] question is missing or still
 * `asked`; a resolved cached question needs no fetch and yields null.
 */
suspend fun refreshQuestion(
    cached: om.tikram.app.data.model.QuestionAsk?,
    fetch: suspend () -> om.tikram.app.data.model.QuestionAsk?,
): om.tikram.app.data.model.QuestionAsk? =
    if (cached == null || cached.state == "asked") fetch() else null
