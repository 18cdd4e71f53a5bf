/*
 * Sends a Describe entry's held text note and held photos to its Ask thread, then submits that
 * thread, checking after each network call that the attempt is still current and returning without
 * error if it is not. Flags on FlowModel record which parts were accepted, and the client ids are
 * stored, so a later attempt skips accepted parts and resends the same ids. The thread and submit
 * id are written into the caller's Ref holders before the submit, so the caller sees them even if
 * the submit throws. A pending turn action surrounds the submit and is finished on failure, when
 * the attempt goes stale or when no turn starts; otherwise it is handed to launchDescribeTurn in
 * the model's scope.
 */
package om.tikram.app.flow

import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import om.tikram.app.data.model.MessageIn
import om.tikram.app.data.repo.newId
import om.tikram.app.media.Attachment

/**
 * The ten arguments after shots (minus the Ref holders) are passed unchanged to every
 * startDescribeQuestionsCurrent check, and generation also scopes the whole body through
 * withAuthGeneration.
 */
private suspend fun FlowModel.startDescribeQuestionsAuth(
    generation: Long,
    path: String,
    entryEpoch: Long,
    words: String,
    shots: List<Attachment>,
    submittedThread: Ref.ObjectRef<String?>,
    submittedId: Ref.ObjectRef<String?>,
    owner: String?,
    contextKey: String?,
    contextVersion: Long,
    checkRecovery: DescribeSafetyRecovery.Hold?,
    requestSpec: String?,
    locationEpoch: Long,
    locationVersion: Int?,
) = backend.ask.withAuthGeneration(generation) {
    // Resolve the Ask request; a null result means this attempt was dropped.
    val req = requestThread {
        // The same currency check is passed into requestThread; only a null result is handled
        // here, by returning.
        startDescribeQuestionsCurrent(
            owner,
            entryEpoch,
            path,
            generation,
            contextKey,
            contextVersion,
            checkRecovery,
            requestSpec,
            locationEpoch,
            locationVersion,
        )
    } ?: return@withAuthGeneration
    // Make sure the Describe thread exists for this request.
    val tid = ensureDescribeStarted(req, path, entryEpoch) {
        startDescribeQuestionsCurrent(
            owner,
            entryEpoch,
            path,
            generation,
            contextKey,
            contextVersion,
            checkRecovery,
            requestSpec,
            locationEpoch,
            locationVersion,
        )
    } ?: return@withAuthGeneration
    // Read once so that every upload in the loop below goes to the same home id.
    val thisHomeId = requestThreadHomeId
    // Send the note once as a held message; its client id stays the same
    // across retries until it is accepted.
    if (words.isNotEmpty() && !describeTextAccepted) {
        // The id is stored before the send, so a send that throws is retried later with the same
        // client id.
        val noteId = describeTextClientMessageId
            ?: newId().also { describeTextClientMessageId = it }
        val questions = MessageIn(clientMessageId = noteId, type = "text", text = words, held = true)
        val sent = backend.ask.sendDescribeMessage(tid, questions)
        // Checked after the send returns; if the attempt is stale, describeTextAccepted stays
        // false and a later attempt resends the note with the same id.
        if (!startDescribeQuestionsCurrent(
                owner,
                entryEpoch,
                path,
                generation,
                contextKey,
                contextVersion,
                checkRecovery,
                requestSpec,
                locationEpoch,
                locationVersion,
            )
        ) {
            return@withAuthGeneration
        }
        // A held message must come back with no turn id; otherwise this throws
        // IllegalStateException and the note is not marked accepted.
        check(sent.turnId == null) {
            "held Describe text must not start a concierge turn"
        }
        describeTextAccepted = true
    }
    if (shots.isNotEmpty() && !describePhotosAccepted) {
        // Upload the shots not uploaded yet, then send all of them as one
        // held image message.
        while (describePhotoMediaIds.size < shots.size) {
            if (!startDescribeQuestionsCurrent(
                    owner,
                    entryEpoch,
                    path,
                    generation,
                    contextKey,
                    contextVersion,
                    checkRecovery,
                    requestSpec,
                    locationEpoch,
                    locationVersion,
                )
            ) {
                return@withAuthGeneration
            }
            val attachment = shots[describePhotoMediaIds.size]
            val uploaded = uploadMedia(attachment, "message", thisHomeId)
            if (!startDescribeQuestionsCurrent(
                    owner,
                    entryEpoch,
                    path,
                    generation,
                    contextKey,
                    contextVersion,
                    checkRecovery,
                    requestSpec,
                    locationEpoch,
                    locationVersion,
                )
            ) {
                return@withAuthGeneration
            }
            // An id is kept only if the attempt is still current after its upload, so a shot
            // uploaded during a stale attempt is uploaded again next time.
            describePhotoMediaIds = describePhotoMediaIds + uploaded.id
        }
        val photoId = describePhotoClientMessageId
            ?: newId().also { describePhotoClientMessageId = it }
        // mediaIds holds every uploaded id in shot order, so all shots go out in one message.
        val photos = MessageIn(type = "image", mediaIds = describePhotoMediaIds, clientMessageId = photoId, held = true)
        val sent = backend.ask.sendDescribeMessage(tid, photos)
        if (!startDescribeQuestionsCurrent(
                owner,
                entryEpoch,
                path,
                generation,
                contextKey,
                contextVersion,
                checkRecovery,
                requestSpec,
                locationEpoch,
                locationVersion,
            )
        ) {
            return@withAuthGeneration
        }
        check(sent.turnId == null) {
            "held Describe photo must not start a concierge turn"
        }
        describePhotosAccepted = true
    }
    // Submit with a stable client id; the pending action is released if the
    // submit or its handling fails.
    val clientMessageId = describeSubmitClientMessageId
        ?: newId().also { describeSubmitClientMessageId = it }
    // Set before the submit, so the caller learns the thread and id even if the submit throws.
    submittedThread.element = tid
    submittedId.element = clientMessageId
    // From here, every path either finishes this action or hands it to launchDescribeTurn.
    val pendingAction = beginTurnPendingAction()
    val sent = try {
        backend.ask.submitDescribe(
            tid,
            clientMessageId,
        )
    } catch (error: Exception) {
        finishTurnPendingAction(pendingAction)
        throw error
    }
    try {
        if (!startDescribeQuestionsCurrent(
                owner,
                entryEpoch,
                path,
                generation,
                contextKey,
                contextVersion,
                checkRecovery,
                requestSpec,
                locationEpoch,
                locationVersion,
            )
        ) {
            finishTurnPendingAction(pendingAction)
            return@withAuthGeneration
        }
        // Only once the submit is accepted and the attempt is still current is the entry's state
        // cleared: recovery, gas claim and return, gate marker, consent flags, draft and composer
        // attachments.
        describeSubmitAccepted = true
        describeRecoveryState = null
        describeGasYesClaim = null
        describeGasReturn = null
        describeEntryRequired = false
        clearDescribeGateMarker()
        describeEntryStarting = false
        describeHeldConsentPending = false
        describeConsentRetrySubmit = false
        describeEntryDraft = ""
        composerAttachment = null
        composerExtraAttachments = emptyList()
        acceptedFreshRequest(freshAskRequest)
        // A null turn id means no turn follows, so nothing else will finish the action.
        if (sent.turnId == null) {
            finishTurnPendingAction(pendingAction)
        } else {
            // The accepted turn is followed in the model's own scope.
            val retry = currentAskIdentity()
            scope.launch {
                launchDescribeTurn(
                    contextKey,
                    pendingAction,
                    generation,
                    sent,
                    entryEpoch,
                    retry,
                    tid,
                    owner,
                    contextVersion,
                )
            }
        }
    } catch (error: Exception) {
        // Any failure in the handling above releases the action before the error propagates.
        finishTurnPendingAction(pendingAction)
        throw error
    }
}
