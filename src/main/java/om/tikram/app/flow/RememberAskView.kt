package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.data.repo.Remote

@Composable
fun rememberAskView(model: FlowModel): AskView {
    LaunchedEffect(Unit) { model.ensureThread() }
    val threadId = model.threadId
    val remote by rememberRemote(threadId) {
        // Until ensureThread has produced a thread id, the view stays in Loading instead of
        // querying messages.
        if (threadId == null) flowOf(Remote.Loading) else model.backend.ask.messages(threadId)
    }
    val fromSeq = model.askFromSeq
    // Only messages after the start of the current turn are shown; a negative start shows nothing.
    val iterable = if (fromSeq < 0L) emptyList() else (remote.valueOrNull.orEmpty()).filter { it.seq > fromSeq }
    val messages = messagesForAsk(iterable, model.currentHouseholdAccess())
    // Null when no messages are loaded, which stops the paging effect below from requesting older
    // pages.
    val oldestLoaded = iterable.minOfOrNull { it.seq }
    // Page back until the loaded messages connect to the start of this turn
    // (oldest loaded seq no higher than fromSeq + 1).
    LaunchedEffect(threadId, fromSeq, oldestLoaded) {
        if (threadId == null) return@LaunchedEffect
        if (fromSeq >= 0L && oldestLoaded != null && oldestLoaded > fromSeq + 1) model.backend.ask.loadOlder(threadId)
    }
    // A spec id on the model wins; otherwise the newest message card carrying job_spec_id is used.
    val specId = model.specId
       ?: messages.lastOrNull { it.card?.string("job_spec_id") != null }
           ?.card?.string("job_spec_id")
    val reload = LocalReloadTick.current
    // Reload the spec when the number of non-customer messages changes, as well as on the
    // spec version and both reload ticks.
    val spec by rememberLoad(specId, messages.count { it.senderKind != "customer" }, Triple(model.specVersion, model.reloadTick, reload)) {
        specId?.let { model.backend.ask.jobSpec(it) }
    }
    // Keyed on thread and turn, so failures recorded for an earlier thread or turn are dropped
    // rather than carried over.
    val failedQuestions = remember(threadId, fromSeq) { mutableStateMapOf<String, Boolean>() }
    val view = AskView(
        remote = remote,
        messages = messages,
        spec = spec.valueOrNull,
       specId = specId,
       specRemote = spec,
        failedQuestionIds = failedQuestions.keys.toSet(),
    )
    // Record the id and status of the loaded spec as seen whenever either changes.
    val canon = spec.valueOrNull
    LaunchedEffect(canon?.id, canon?.status) {
        canon?.let { model.setSpecStatusSeen(it.id to it.status) }
    }
    // Make sure every question referenced by the messages is loaded locally; questions that
    // could not be loaded are tracked in failedQuestions.
    val questionIds = view.questionIds
    // Seq of the newest message, so the question check reruns whenever a new message arrives.
    val scrollTick = view.messages.lastOrNull()?.seq
    LaunchedEffect(threadId, questionIds, scrollTick, model.specVersion, fromSeq, reload) {
        view.questionIds.forEach { id ->
            val cached = model.questions[id]
            // A question still in state "asked" is fetched again even when it is cached.
            if (cached == null || cached.state == "asked") {
                val ok = loadQuestionRetrying(model, id, threadId, fromSeq)
                if (ok) {
                    failedQuestions.remove(id)
                // Only flag the failure while the model is still on the same thread and turn.
                } else if (model.threadId == threadId && model.askFromSeq == fromSeq) {
                    failedQuestions[id] = true
                }
            } else {
                failedQuestions.remove(id)
            }
        }
    }
    return view
}
