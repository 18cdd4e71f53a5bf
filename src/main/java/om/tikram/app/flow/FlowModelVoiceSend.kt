package om.tikram.app.flow

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.data.net.AuthIdentityChangedException

/*
 * The pieces [SendVoiceBlock] sends a voice note through: the wait for the AI consent when the
 * server refuses the note without it, the post of the uploaded note, the turn that follows, and
 * the check that the send still belongs to the user, context, ask and Describe entry it began in.
 */

/**
 * Holds a voice send the server refused for the AI consent: the nav host opens the consent step
 * ([FlowModel.consentAsk]), and once [resumeVoiceAfterConsent] is called [retry] checks that the
 * send is still current before the caller tries again.
 */
internal suspend fun FlowModel.awaitVoiceConsent(retry: () -> Unit) {
    val wait = voiceConsentWait ?: CompletableDeferred<Unit>().also { voiceConsentWait = it }
    consentAsk = true
    wait.await()
    retry()
}

/** The AI consent was given: the voice note held for it goes again. */
fun FlowModel.resumeVoiceAfterConsent() {
    val wait = voiceConsentWait ?: return
    voiceConsentWait = null
    wait.complete(Unit)
}

/** The check a voice send runs after the consent wait, against the state it was started in. */
internal fun voiceConsentRetry(
    model: FlowModel, heldDescribe: Boolean, expectedOwner: String, expectedGeneration: Long,
    expectedContextKey: String, expectedContextVersion: Long, expectedAskSendEpoch: Long,
    describeEpoch: Long,
): () -> Unit = RequireCurrentAction(
    model, expectedOwner, expectedGeneration, expectedContextKey, expectedContextVersion,
    expectedAskSendEpoch, heldDescribe, describeEpoch,
)

/** The post of an uploaded voice note on [thread], as [FlowModel.postAfterUpload] runs it. */
internal fun sendVoiceAfterUpload(
    heldDescribe: Boolean, model: FlowModel, thread: String, clientMessageId: String, transcript: String,
    media: Media, answerQuestionId: String?, request: AskRequest?, expectedOwner: String,
    expectedGeneration: Long, expectedContextKey: String, expectedContextVersion: Long,
    expectedAskSendEpoch: Long, describeEpoch: Long,
): suspend () -> MessageAccepted = {
    sendVoiceWithConsent(
        heldDescribe, model, Ref.ObjectRef<String>().apply { element = thread }, clientMessageId,
        transcript, media, answerQuestionId, request, expectedOwner, expectedGeneration,
        expectedContextKey, expectedContextVersion, expectedAskSendEpoch, describeEpoch,
    )
}

/** What follows an accepted voice note: its turn is awaited for the job spec ([sendVoiceAuthed]). */
internal suspend fun acceptedVoiceFollowUp(
    model: FlowModel, expectedGeneration: Long, pendingAction: Long?, accepted: MessageAccepted,
    expectedOwner: String, expectedContextKey: String, expectedContextVersion: Long,
    expectedAskSendEpoch: Long, heldDescribe: Boolean, describeEpoch: Long,
) = sendVoiceAuthed(
    model, expectedGeneration, pendingAction, accepted, expectedOwner, expectedContextKey,
    expectedContextVersion, expectedAskSendEpoch, heldDescribe, describeEpoch,
)

/**
 * Whether a voice send is still current: the same signed-in user and auth generation, the same
 * active context and selection, no newer ask send, and, for a note sent into a held Describe
 * entry, that entry neither released nor entered again.
 */
internal fun isCurrent(
    m: FlowModel, expectedOwner: String, expectedGeneration: Long, expectedContextKey: String,
    expectedContextVersion: Long, expectedAskSendEpoch: Long, expectedDescribeVoice: Boolean,
    expectedDescribeVoiceEpoch: Long,
): Boolean {
    val session = m.backend.session.state.value
    return session.signedIn &&
        session.verifiedUserId == expectedOwner &&
        session.authGeneration == expectedGeneration &&
        m.backend.contexts.active.value?.key == expectedContextKey &&
        m.backend.contexts.selectionVersion == expectedContextVersion &&
        m.askSendEpoch == expectedAskSendEpoch &&
        !(expectedDescribeVoice && (!m.describeEntryRequired || m.describeEntryEpoch != expectedDescribeVoiceEpoch))
}

/** Fails with [AuthIdentityChangedException] once the voice send is no longer [isCurrent]. */
internal fun requireCurrent(
    m: FlowModel, expectedOwner: String, expectedGeneration: Long, expectedContextKey: String,
    expectedContextVersion: Long, expectedAskSendEpoch: Long, expectedDescribeVoice: Boolean,
    expectedDescribeVoiceEpoch: Long,
) = requireCurrent {
    isCurrent(
        m, expectedOwner, expectedGeneration, expectedContextKey, expectedContextVersion,
        expectedAskSendEpoch, expectedDescribeVoice, expectedDescribeVoiceEpoch,
    )
}
