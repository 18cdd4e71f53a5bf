package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CompletableDeferred
import om.tikram.app.R
import om.tikram.app.data.model.JobCard
import om.tikram.app.feature.job.JobNotesPanel

// ── The awarded job (pr-awarded) ──

/** True while the session, the active pro context and the awarded job still match [scope]. */
internal fun FlowModel.isCurrentProScope(scope: AwardedJobCardReadScope): Boolean {
    val currentSession = backend.session.state.value
    val currentContext = backend.contexts.active.value
    val expectedContext = scope.proContextKey
    return expectedContext != null &&
        scope.signedIn &&
        scope.verifiedUserId != null &&
        awardedJobId == scope.jobId &&
        currentSession.signedIn &&
        currentSession.verifiedUserId == scope.verifiedUserId &&
        currentSession.authGeneration == scope.authGeneration &&
        currentContext?.kind == "pro" &&
        currentContext.key == expectedContext &&
        backend.contexts.selectionVersion == scope.contextVersion &&
        backend.contexts.contexts.value.any { it.kind == "pro" && it.key == expectedContext }
}

/** Gives [jobId] to [technicianId]; [then] runs once the server has the assignment. */
internal fun FlowModel.assign(jobId: String, technicianId: String?, then: () -> Unit) {
    if (assigning) return
    if (technicianId == null) {
        notice = Notice(R.string.rl_won_assign)
        return
    }
    assigning = true
    launchAction(onFail = { assigning = false }) {
        backend.pro.assign(jobId, technicianId)
        assigning = false
        retry()
        then()
    }
}

/** Hands the job's pin to a maps app; with none to take it, the in-app map opens. */
internal fun openAwardedDirections(context: Context, card: JobCard, model: FlowModel, ownMap: () -> Unit) {
    val lat = card.address?.lat
    val lng = card.address?.lng
    if (lat == null || lng == null) {
        model.notice = Notice(R.string.rt_addr_none_msg)
        return
    }
    if (!ExternalLaunch.start(context, ExternalLaunch.mapsIntent(lat, lng))) ownMap()
}

/** The awarded job's notes with the customer, each send through the translate guard. */
@Composable
internal fun AwardedJobFooter(card: JobCard, jobId: String, customerName: String, model: FlowModel) {
    JobNotesPanel(
        jobKey = jobId,
        peerFirstName = customerName,
        load = { proAwardedNotes(model, jobId) },
        sendText = { text -> sendAwardedNoteText(model, jobId, text) },
        sendVoice = { file, words -> sendAwardedNoteVoice(model, jobId, file, words) },
        audioOf = { note -> loadAwardedNoteAudio(model, jobId, note) },
        guard = { isReply, send -> guardAwardedTranslate(model, card, isReply, send) },
    )
}

// ── Translating what the pro writes ──

/**
 * Sends [outgoing] through the translate ask: where the customer reads another language and the
 * pro has not granted translation, the prompt opens first. Allow grants it and sends, Not now sends
 * untranslated and asks no more this session, a dismissal sends nothing. True when it was sent.
 */
internal suspend fun FlowModel.guardProTranslate(
    outgoing: ProOutgoing,
    customerReads: String?,
    send: suspend () -> Unit,
): Boolean {
    val ask = proTranslateAsk(
        outgoing = outgoing,
        writerLanguage = language,
        readerLanguage = customerReads,
        grantedVersion = ProAiConsent.versionOf(session.proAiTranslate),
        deferred = proTranslateDeferred,
        askedThisSend = false,
    )
    if (ask) {
        val answer = CompletableDeferred<Boolean>()
        proTranslateAnswer?.complete(false)
        proTranslateAnswer = answer
        proTranslateOpen = true
        if (!answer.await()) return false
    }
    send()
    return true
}

internal fun FlowModel.allowProTranslate() {
    session.proAiTranslate = ProAiConsent.granted()
    answerProTranslate(true)
}

internal fun FlowModel.notNowProTranslate() {
    proTranslateDeferred = true
    answerProTranslate(true)
}

internal fun FlowModel.dismissProTranslate() = answerProTranslate(false)

private fun FlowModel.answerProTranslate(send: Boolean) {
    proTranslateOpen = false
    proTranslateAnswer?.complete(send)
    proTranslateAnswer = null
}
