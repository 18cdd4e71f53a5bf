/*
 * Sends one voice message as a guarded sequence. It resolves a thread, starts the held Describe
 * thread when one is held, uploads the audio, posts the message and then launches a follow-up
 * coroutine on the model's scope. Around each suspending step it compares the session, active
 * context, selection version, ask-send epoch and held-Describe state against the values captured
 * at construction, and throws AuthIdentityChangedException once any of them has moved. The two
 * backend calls that can need voice consent loop: a consent failure waits on the model, then
 * retries.
 */
package om.tikram.app.flow

import kotlinx.coroutines.launch
import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.data.net.AuthIdentityChangedException

// Uploads a voice recording and posts it to the current thread, waiting for voice consent and retrying when required.
internal class SendVoiceBlock(
    private val model: FlowModel,
    private val audio: ByteArray,
    private val clientMediaId: String,
    private val capturedAt: String,
    private val onDifferentCanonicalAnswer: (Boolean) -> Unit,
    private val answerQuestionId: String?,
    private val clientMessageId: String,
    private val expectedOwner: String,
    private val expectedGeneration: Long,
    private val expectedContextKey: String,
    private val expectedContextVersion: Long,
    private val expectedAskSendEpoch: Long,
    private val transcript: String,
) {
    suspend operator fun invoke(): String {
            // The held flag and its epoch are read once on entry, so every later check compares
            // against the state at that moment, and the flag decides which branch runs below.
            val heldDescribe = model.describeEntryRequired
            val describeEpoch = model.describeEntryEpoch
            // For a held Describe this also fails when the requirement was cleared or the epoch
            // moved on, for example epoch 4 captured and 5 now. When nothing is held, that clause
            // is skipped.
            fun isCurrent(): Boolean {
                val session = model.backend.session.state.value
                if (!session.signedIn
                    || session.verifiedUserId != expectedOwner
                    || session.authGeneration != expectedGeneration
                    || model.backend.contexts.active.value?.key != expectedContextKey
                    || model.backend.contexts.selectionVersion != expectedContextVersion
                    || model.askSendEpoch != expectedAskSendEpoch
                    || heldDescribe && (!model.describeEntryRequired || model.describeEntryEpoch != describeEpoch)
                ) return false
                return true
            }
            // Turning staleness into an exception sends control through the catch and finally
            // blocks, so the cleanup below runs.
            fun requireCurrent() {
                if (!isCurrent()) throw AuthIdentityChangedException()
            }
            // Starts the held Describe thread, waiting for voice consent and retrying when the backend asks for it.
            suspend fun startedWithConsent(describeThread: String, askPath: String): String? {
                while (true) {
                    try {
                        return model.ensureDescribeStarted(describeThread, askPath, describeEpoch) {
                            isCurrent()
                        }
                    } catch (e: Exception) {
                        // Only consent-required failures are retried. The loop ends only by
                        // returning or by an exception, including any thrown while waiting for
                        // consent.
                        if (!model.consentRequired(e)) throw e
                        model.awaitVoiceConsent(
                            voiceConsentRetry(
                                model, heldDescribe, expectedOwner, expectedGeneration,
                                expectedContextKey, expectedContextVersion,
                                expectedAskSendEpoch, describeEpoch
                            )
                        )
                    }
                }
            }
            // Posts the uploaded voice message, waiting for voice consent and retrying when the backend asks for it.
            suspend fun sendVoiceWithConsent(
                thread: String,
                uploadMedia: Media,
                request: AskRequest?,
            ): MessageAccepted {
                while (true) {
                    try {
                        return model.postAfterUpload(
                            sendVoiceAfterUpload(
                                heldDescribe, model, thread, clientMessageId, transcript,
                                uploadMedia, answerQuestionId, request, expectedOwner,
                                expectedGeneration, expectedContextKey,
                                expectedContextVersion, expectedAskSendEpoch, describeEpoch
                            )
                        )
                    } catch (e: Exception) {
                        if (!model.consentRequired(e)) throw e
                        model.awaitVoiceConsent(
                            voiceConsentRetry(
                                model, heldDescribe, expectedOwner, expectedGeneration,
                                expectedContextKey, expectedContextVersion,
                                expectedAskSendEpoch, describeEpoch
                            )
                        )
                    }
                }
            }
            requireCurrent()
            // A held Describe send begins no pending turn action, so pendingAction stays null and
            // the catch block has nothing to finish.
            val pendingAction = if (heldDescribe) null else model.beginTurnPendingAction()
            // For a non-held send, the else branch takes freshAskRequest, falls back to a request
            // built from specId, and yields null when both are absent.
            val freshRequest = if (heldDescribe) null else model.freshAskRequest
                ?: model.specId?.let {
                    AskRequest(jobSpecId = it)
                }
            // This is false for a null request, so only an explicit new request records the
            // opening voice ids below.
            val freshSubmission = freshRequest?.newRequest == true
            // Marks the held voice send as in flight. The finally block clears it.
            if (heldDescribe) model.describeEntryVoicePending = true
            try {
                val requestedThread = model.requestThread {
                    isCurrent()
                }
                requireCurrent()
                // A missing thread is handled the same way as an identity change.
                if (requestedThread == null) throw AuthIdentityChangedException()
                var thread = requestedThread
                if (heldDescribe) {
                    val askPath = model.askProblemPath
                        ?: throw AuthIdentityChangedException()
                    // On the held path, the thread returned by ensureDescribeStarted replaces the
                    // requested one, and null aborts the send.
                    thread = startedWithConsent(thread, askPath)
                        ?: throw AuthIdentityChangedException()
                }
                val uploadMedia =
                    model.backend.ask.uploadAudio(audio, "audio/mp4", clientMediaId, capturedAt)
                requireCurrent()
                val accepted = sendVoiceWithConsent(thread, uploadMedia, freshRequest)
                requireCurrent()
                onDifferentCanonicalAnswer(
                    model.reconcileQuestionAcceptance(answerQuestionId, clientMessageId, accepted)
                )
                if (heldDescribe) {
                    // A held Describe voice message must not open a concierge turn.
                    check(accepted.turnId == null) { "held Describe voice must not start a concierge turn" }
                    model.describeEntryVoiceAccepted = true
                    return uploadMedia.id
                } else {
                    if (freshSubmission) {
                        model.openingVoiceClientMessageId = clientMessageId
                        // The accepted message may carry no message, in which case this stores
                        // null.
                        model.openingVoiceMessageId = accepted.message?.id
                    }
                    model.acceptedFreshRequest(freshRequest)
                }
                // The follow-up runs in the model's scope, so invoke returns the media id without
                // waiting for it.
                model.scope.launch {
                    acceptedVoiceFollowUp(
                        model, expectedGeneration, pendingAction, accepted, expectedOwner,
                        expectedContextKey, expectedContextVersion, expectedAskSendEpoch,
                        heldDescribe, describeEpoch
                    )
                }
                return uploadMedia.id
            } catch (e: Exception) {
                // Any failure, including a stale-state exception, finishes the turn action begun
                // above. This only happens on the non-held path.
                pendingAction?.let(model::finishTurnPendingAction)
                throw e
            } finally {
                // Checking the epoch keeps an older send from clearing the pending flag of a newer
                // Describe entry.
                if (heldDescribe && model.describeEntryEpoch == describeEpoch) {
                    model.describeEntryVoicePending = false
                }
            }
        }
}
