/*
 * Plays the server's ask side against the shared FakeTikramBackend state. Text, voice and Describe
 * sends, card answers, transcript fixes, media uploads, Job Spec location and style, price cards
 * and home-history choices all read and write that backend's fields rather than a network.
 * backend.post stores each message, and backend.seq, read after a post, names the turn; a value of
 * 1 marks the conversation's opening message, which draws a safety card. Besides the backend, the
 * repository keeps the pinned safety event and the ids of resolved events, which thread() and
 * submitDescribe read. A Describe flow needs describe_start before staged content or a submit, and
 * several writes replay a remembered result for a repeated client id.
 */
package om.tikram.app.data.fake

import kotlin.math.max
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import om.tikram.app.data.api.ErrorCodes
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.AiConsent
import om.tikram.app.data.model.AnswerTurnStatus
import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.model.CardAnswer
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.model.Chip
import om.tikram.app.data.model.ConciergeTurn
import om.tikram.app.data.model.HomeHistory
import om.tikram.app.data.model.HomeHistoryLook
import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.model.JobLocationGate
import om.tikram.app.data.model.JobLocationResult
import om.tikram.app.data.model.JobLocationSelection
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.data.model.MessageIn
import om.tikram.app.data.model.PriceCard
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.data.model.SafetyEvent
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.model.Transcript
import om.tikram.app.data.repo.AskRepository
import om.tikram.app.data.repo.Remote

/**
 * In-memory [AskRepository] that scripts the demo conversation over
 * [FakeTikramBackend]'s state.
 */
class FakeAskRepository(private val backend: FakeTikramBackend) : AskRepository {

    /**
     * Built fresh on each call, with backend.seq as it stands then in the third field; jobThread
     * and thread() derive their threads from this one.
     */
    override suspend fun householdThread(): ChatThread =
        ChatThread("thread-salim", "household", backend.seq, 0, "bot", null, "session-s3")

    /**
     * Every thread id sees the same backend message list, and each emission is wrapped as Ready,
     * so no loading or error state comes from here.
     */
    override fun messages(threadId: String): Flow<Remote<List<Message>>> =
        backend.messageList.map { Remote.Ready(it) }

    /** The walk-through's job was asked in the household thread; the older past job has a thread of its own. */
    override suspend fun jobThread(jobRef: String): ChatThread = when {
        // Deleted refs are checked first, so a hidden job gives 404 even when it is the current or
        // the past job.
        jobRef in backend.deletedJobRefs -> throw TikramApiException("not_found", 404, "No job $jobRef")
        // The current job shares the household thread's id, so deleteTask given that id finds this
        // job.
        jobRef == backend.jobState.value.jobRef -> householdThread().copy(jobRef = jobRef)
        // The past job gets a thread id built from its own ref.
        jobRef == backend.f.pastJob7305.jobRef -> ChatThread("thread-$jobRef", "request", 0, 0, "bot", null, null, jobRef = jobRef)
        else -> throw TikramApiException("not_found", 404, "No job $jobRef")
    }

    /**
     * The customer's delete hides the thread's job from the customer's lists. A job already under way
     * is refused with 409, as the server refuses it.
     */
    override suspend fun deleteTask(threadId: String) {
        // Candidates are the current job and the past job. Each live one with a ref has its thread
        // resolved through jobThread, and the first whose id equals threadId is taken; for
        // example, the household thread's id picks the current job.
        val job = listOf(backend.jobState.value, backend.f.pastJob7305)
            .firstOrNull { it.jobRef != null && it.jobRef !in backend.deletedJobRefs && jobThread(it.jobRef).id == threadId }
            ?: throw TikramApiException("not_found", 404, "No thread $threadId")
        // Only these statuses may be deleted; any other status, including null, counts as under
        // way.
        if (job.status !in setOf("cancelled", "expired", "awaiting_approval", "inviting", "booked", "assigned")) {
            throw TikramApiException("invalid_state", 409, "The job is under way")
        }
        // The !! holds because the search above kept only jobs with a non-null jobRef. Deleting
        // only adds the ref to deletedJobRefs; the job itself stays in the backend.
        backend.deletedJobRefs += job.jobRef!!
    }

    override suspend fun sendText(
        threadId: String, text: String, mediaIds: List<String>,
        mediaKind: String, clientMessageId: String, request: AskRequest?,
    ): MessageAccepted {
        // As the server does, an ask waits for the AI processing consent.
        if (backend.consents[AiConsent.KIND] != true) {
            // A missing entry counts the same as false, and the refusal comes before anything is
            // posted.
            throw TikramApiException(ErrorCodes.CONSENT_REQUIRED, 403, "AI processing consent required")
        }
        // A blank text posts with mediaKind as its kind and null as its text; any other text posts
        // as kind "text".
        val mine = backend.post(
            "customer", if (text.isBlank()) mediaKind else "text",
            text.ifBlank { null }, mediaIds = mediaIds, clientMessageId = clientMessageId,
        )
        // The first customer message draws the safety warning its words call for.
        if (backend.seq == 1L) openingSafetyCard(text)
        // The turn id uses backend.seq read after the post and any safety card.
        return MessageAccepted(mine, "turn-${backend.seq}")
    }

    override suspend fun sendDescribeMessage(
        threadId: String,
        message: MessageIn,
    ): MessageAccepted {
        // Idempotent by clientMessageId: a message already in the list is returned as it stands,
        // with no turn id, and nothing is checked or posted again.
        backend.messageList.value.firstOrNull { it.clientMessageId == message.clientMessageId }
            ?.let { return MessageAccepted(it, null) }
        when (message.kind) {
            "describe_start" -> {
                // Kotlin's check throws IllegalStateException here, not a TikramApiException, when
                // the request is not new or has no problem path.
                check(message.request?.newRequest == true && !message.request.problemPath.isNullOrBlank())
                // Marks the thread as started; from then on describeHeld reports a hold until some
                // submit is remembered.
                backend.describeStartedThreads += threadId
            }
            "text", "image", "voice" -> {
                // Staged text, image and voice must hold their turn, so the concierge does not
                // answer them one by one.
                check(message.holdTurn == true) {
                    "Describe content must be held until submit"
                }
                // Content staged before describe_start on this thread is refused.
                check(threadId in backend.describeStartedThreads) {
                    "Describe content requires describe_start"
                }
            }
            else -> error("Unexpected staged Describe kind: ${message.kind}")
        }
        // Staged messages keep their own kind and get no turn id, so no awaitTurn follows them.
        val stored = backend.post(
            actor = "customer",
            kind = message.kind,
            text = message.text,
            mediaIds = message.mediaIds.orEmpty(),
            clientMessageId = message.clientMessageId,
        )
        return MessageAccepted(stored, null)
    }

    override suspend fun submitDescribe(
        threadId: String,
        clientMessageId: String,
    ): MessageAccepted {
        // A repeated submit with the same clientMessageId returns the remembered result before any
        // check, so a retry after success never asks again.
        backend.describeSubmits[clientMessageId]?.let { return it }
        check(threadId in backend.describeStartedThreads) {
            "Describe submit requires describe_start"
        }
        // Words of a safety class hold the request until its safety event is resolved: the
        // submit is refused with the card, which the thread shows too.
        val words = backend.messageList.value
            .filter { it.senderKind == "customer" && it.kind == "text" }
            .joinToString("\n") { it.text.orEmpty() }
        FakeSafety.eventFor(words)?.takeIf { it.id !in resolvedSafety }?.let { hold ->
            raiseSafety(hold)
            throw TikramApiException(
                code = "safety_hold",
                status = 409,
                message = "The request is held for safety",
                details = cmfObject {
                    // The details carry the same card map raiseSafety posted, plus the event's
                    // title and id for the client to show and acknowledge.
                    put("card", FakeSafety.card(hold))
                    put("text", hold.title)
                    put("lang", "en")
                    put("event_id", hold.id)
                },
            )
        }
        // The submit itself posts as a text-less customer message.
        val submit = backend.post(
            actor = "customer",
            kind = "submit",
            text = null,
            clientMessageId = clientMessageId,
        )
        // askNext runs only after a submit that passed the safety check.
        backend.askNext()
        return MessageAccepted(submit, "turn-${backend.seq}").also {
            // Stored after askNext, so describeHeld still reads true during that call. Since
            // describeHeld only asks whether this map is empty, it reads false for every thread
            // from here on.
            backend.describeSubmits[clientMessageId] = it
        }
    }

    override suspend fun answerCard(
        threadId: String,
        answer: CardAnswer,
        clientMessageId: String,
    ): MessageAccepted {
        // As the server does, an answer waits for the AI processing consent as an ask does.
        if (backend.consents[AiConsent.KIND] != true) {
            throw TikramApiException(ErrorCodes.CONSENT_REQUIRED, 403, "AI processing consent required")
        }
        // Only the first chip counts; an answer with no chips posts null text and matches none of
        // the chip checks below.
        val chosen = answer.chips?.firstOrNull()
        // The valve answer takes its own path: it never sets kashifBranch, adds to answered or
        // moves specSteps.
        if (answer.questionAskId == FakeSafety.gasValve.id) {
            val mine = backend.post(
                "customer", "card_answer", chosen,
                cmfObject { put("question_ask_id", answer.questionAskId) },
                clientMessageId = clientMessageId,
            )
            // A shut valve resolves the gas hold; the questions go on unless a Describe entry
            // still waits for its submit.
            if (answer.dontKnow != true && chosen == "yes") {
                // Any other valve answer, or a "don't know", leaves the gas event pinned and
                // unresolved. Resolving clears the pin, so thread() stops reporting the hold and
                // submitDescribe stops refusing on gas words.
                resolveSafety(FakeSafety.gas)
                if (!describeHeld()) backend.askNext()
            }
            return MessageAccepted(mine, "turn-${backend.seq}")
        }
        // Any other question's answer posts the same card_answer message, tagged with its question
        // id.
        val mine = backend.post(
            "customer", "card_answer", chosen,
            cmfObject { put("question_ask_id", answer.questionAskId) },
            clientMessageId = clientMessageId,
        )
        // The "don't know" / not-done choices route the demo to Kashif.
        if (answer.dontKnow == true || answer.notDone == true ||
            chosen in setOf("dont_know", "hatch_no", "dial_moves", "not_done")
        ) backend.kashifBranch = true
        // answered is read by ackSafety, which asks only while it is 0, and by jobSpec, whose
        // kashif flag needs at least two answers.
        backend.answered++
        // Each answered question moves the Job Spec fixture to its step.
        backend.specSteps = when (answer.questionAskId) {
            "qa-meter" -> 4
            "qa-above" -> 3
            "qa-acoff" -> 5
            else -> backend.specSteps
        }
        // specSteps above follows the last answered id, not the highest: qa-meter then qa-above
        // leaves 3. askNext runs after every non-valve answer, whatever was chosen.
        backend.askNext()
        return MessageAccepted(mine, "turn-${backend.seq}")
    }

    override suspend fun continueAnswer(
        threadId: String,
        clientMessageId: String,
        kind: String,
        failedTurnId: String,
    ): MessageAccepted {
        // single throws unless exactly one message has this client id and kind.
        val admitted = backend.messageList.value.single {
            it.clientMessageId == clientMessageId && it.kind == kind
        }
        val turn = admitted.answerTurn
        // Only a message whose turn is the named failed turn can continue; a null turn fails the
        // check too, with IllegalStateException.
        check(turn?.id == failedTurnId && turn!!.status == "failed")
        // The id comes from the message id and the failed turn id. A second call with the same ids
        // fails the check above, because the turn is now replied.
        val continuationId = "turn-continuation-${admitted.id}-$failedTurnId"
        // Replaces the list with a copy in which only that message's turn changes; assigning value
        // emits to messages() collectors.
        backend.messageList.value = backend.messageList.value.map {
            if (it.id == admitted.id) {
                it.copy(answerTurn = AnswerTurnStatus(continuationId, status = "replied"))
            } else {
                it
            }
        }
        // Re-reads the message from the new list so the returned copy carries the continuation
        // turn.
        return MessageAccepted(
            message = backend.messageList.value.single { it.id == admitted.id },
            turnId = continuationId,
        )
    }

    override suspend fun uploadPhoto(
        bytes: ByteArray,
        mime: String,
        purpose: String,
        homeId: String?,
    ): Media {
        // The id comes from the byte count alone: any 2048-byte photo becomes media-2048, and a
        // later photo of the same size replaces the stored bytes.
        val id = "media-${bytes.size}"
        backend.photos[id] = bytes
        // Each photo comes back ready, with backend.stainFindings and a URL from backend.photoUrl.
        return Media(
            id,
            "image",
            "ready",
            null,
            true,
            null,
            backend.stainFindings,
            backend.photoUrl(id),
        )
    }

    override suspend fun uploadVideo(bytes: ByteArray, mime: String, purpose: String, homeId: String?): Media {
        // Videos share the photos map; the media-video prefix is what media() uses to tell their
        // kind.
        val id = "media-video-${bytes.size}"
        backend.photos[id] = bytes
        // A video has no findings and no URL.
        return Media(id, "video", "ready", null, true, null, emptyList(), null)
    }

    override suspend fun uploadAudio(
        bytes: ByteArray,
        mime: String,
        clientMediaId: String,
        capturedAt: String?,
    ): Media {
        // Audio ids come from the client's media id, so the same clientMediaId replaces the
        // earlier bytes.
        val id = "media-voice-$clientMediaId"
        backend.audio[id] = bytes
        return Media(id, "audio", "ready", null, true, null, emptyList(), "fake://$id")
    }

    override suspend fun sendVoice(
        threadId: String,
        mediaId: String,
        transcript: String,
        clientMessageId: String,
        request: AskRequest?,
    ): MessageAccepted {
        // As the server does, a voice ask waits for the AI processing consent too.
        if (backend.consents[AiConsent.KIND] != true) {
            // A missing consent entry refuses as false does, before the voice message is posted.
            throw TikramApiException(ErrorCodes.CONSENT_REQUIRED, 403, "AI processing consent required")
        }
        // The optional transcript preview, trimmed, becomes the message text.
        val mine = backend.post(
            "customer", "voice", transcript.trim().takeIf { it.isNotBlank() },
            mediaIds = listOf(mediaId), clientMessageId = clientMessageId,
        )
        // Only the opening message is scanned for a safety class, using the untrimmed transcript.
        if (backend.seq == 1L) openingSafetyCard(transcript)
        return MessageAccepted(mine, "turn-${backend.seq}")
    }

    override suspend fun fixTranscript(messageId: String, correctedText: String): Transcript {
        val corrected = correctedText.trim()
        // The text is trimmed first, so surrounding spaces and a trailing newline pass while an
        // inner line break fails; length counts after trimming, so 2001 characters fail.
        if (corrected.isEmpty() || corrected.length > 2000 ||
            corrected.any { it == '\n' || it == '\r' }
        ) {
            throw TikramApiException(
                code = "validation_error",
                status = 422,
                message = "corrected_text must be 1 to 2000 characters on one line",
                field = "corrected_text",
            )
        }
        // Validation runs before the lookup, so bad text on an unknown id gives 422, not 404.
        val current = backend.messageList.value.firstOrNull { it.id == messageId }
            ?: throw TikramApiException("not_found", 404, "No message $messageId")
        // A message that is not voice gets the same 404 as a voice message without a transcript.
        if (current.kind != "voice") {
            throw TikramApiException("not_found", 404, "No transcript")
        }
        val transcript = current.transcript
            ?: throw TikramApiException("not_found", 404, "No transcript")
        // Only a done transcript can be corrected; any other status gives 409.
        if (transcript.status != "done") {
            throw TikramApiException(
                code = "invalid_state",
                status = 409,
                message = "There is no transcript to correct",
            )
        }
        // Only the text changes; the transcript's status and other fields are kept.
        val fixed = transcript.copy(text = corrected)
        // Writing the list emits the corrected message to messages() collectors.
        backend.messageList.value = backend.messageList.value.map {
            if (it.id == messageId) it.copy(transcript = fixed) else it
        }
        return fixed
    }

    /**
     * The audio map is checked before photos; videos are found in photos.
     */
    override suspend fun mediaBytes(mediaId: String): ByteArray =
        backend.audio[mediaId] ?: backend.photos[mediaId]
            ?: throw TikramApiException("not_found", 404, "No media $mediaId")

    /**
     * Answers at once as replied for any id, naming msg-<seq> and the fixed spec; it never waits
     * or fails.
     */
    override suspend fun awaitTurn(turnId: String): ConciergeTurn =
        ConciergeTurn(
            id = turnId,
            status = "replied",
            messageIds = listOf("msg-${backend.seq}"),
            jobSpecId = "spec-4821",
        )

    /**
     * The fixture questions plus the gas valve question, matched by id.
     */
    override suspend fun questionAsk(id: String): QuestionAsk =
        (backend.f.questions + FakeSafety.gasValve).firstOrNull { it.id == id }
            ?: throw TikramApiException("not_found", 404, "No question $id")

    override suspend fun ackSafety(safetyEventId: String, choice: String): SafetyEvent {
        // An id that is not a known event leaves hold null.
        val hold = FakeSafety.events.firstOrNull { it.id == safetyEventId }
        // A gas hold stays until the valve is shut: its acknowledgement asks the valve question.
        if (hold?.safetyClass == "gas") {
            // The valve question is posted once, found by its question_ask_id in any message's
            // card; the gas event stays pinned and unresolved.
            if (backend.messageList.value.none { it.card?.string("question_ask_id") == FakeSafety.gasValve.id }) {
                backend.post(
                    "concierge", "question_card", FakeSafety.gasValve.text,
                    cmfObject {
                        put("question_ask_id", FakeSafety.gasValve.id)
                        put("card_code", FakeSafety.gasValve.cardCode)
                    },
                )
            }
            // The gas branch returns before the askNext check below, so acknowledging gas never
            // moves the questions on.
            return hold.copy(acknowledgedAt = "2027-09-29T10:03:05Z")
        }
        // A known non-gas event is resolved; an unknown id resolves nothing but still reaches the
        // fallback below.
        if (hold != null) resolveSafety(hold)
        // Acknowledging the safety card is what opens the next question beat, once the request
        // is submitted.
        if (!describeHeld() && backend.answered == 0 &&
            backend.messageList.value.none { it.kind == "question_card" }
        ) {
            // This asks only the first beat: no answer yet and no question card in the list, so a
            // second acknowledgement does not ask twice.
            backend.askNext()
        }
        // An unknown id returns the fixture's safety event, stamped acknowledged, rather than
        // failing.
        return (hold ?: backend.f.safety).copy(acknowledgedAt = "2027-09-29T10:03:05Z")
    }

    /** The household thread, held on its unresolved safety event. */
    override suspend fun thread(threadId: String): ChatThread {
        val thread = householdThread()
        // Only the household thread is known here; any other id gives 404.
        if (thread.id != threadId) throw TikramApiException("not_found", 404, "No thread $threadId")
        // Read once into a local, so the event and the open state come from the same value.
        val pinned = pinnedSafety
        return thread.copy(
            pinnedSafetyEvent = pinned,
            openState = if (pinned != null) ChatThread.OPEN_SAFETY_HOLD else thread.openState,
        )
    }

    // ---- safety holds -------------------------------------------------------------------------

    /** The safety event the thread is held on, and the events resolved since. */
    private var pinnedSafety: SafetyEvent? = null
    /**
     * Ids resolved by a valve answer or an acknowledgement. submitDescribe skips them, and nothing
     * here removes an id.
     */
    private val resolvedSafety = mutableSetOf<String>()

    /** The words that open the conversation draw their class's card, else the canned water one. */
    private fun openingSafetyCard(words: String?) {
        // The opening message sets the spec to step 2 whether or not a safety class is found.
        backend.specSteps = 2
        val event = FakeSafety.eventFor(words)
        // A recognised class raises and pins its own event; otherwise the canned card below is
        // posted.
        if (event != null) {
            raiseSafety(event)
            return
        }
        // The canned card sets no pin, so thread() reports no hold for it.
        backend.post(
            "concierge", "safety_card",
            "Water near a light: switch off Circuit 7 · Majlis lights first.",
            cmfObject {
                put("safety_event_id", "safety-s3")
                put("job_spec_id", "spec-4821")
            },
        )
    }

    /** Posts [event]'s card once and holds the thread on it. */
    private fun raiseSafety(event: SafetyEvent) {
        // The card is posted only if no safety_card message carries this event id yet, but the pin
        // is set on every call.
        if (backend.messageList.value.none { it.kind == "safety_card" && it.card?.string("safety_event_id") == event.id }) {
            backend.post("concierge", "safety_card", event.title, FakeSafety.card(event))
        }
        pinnedSafety = event
    }

    /**
     * Marks the event resolved for submitDescribe's later checks.
     */
    private fun resolveSafety(event: SafetyEvent) {
        resolvedSafety += event.id
        // The pin clears only when it is this event; resolving a different event leaves the
        // current pin.
        if (pinnedSafety?.id == event.id) pinnedSafety = null
    }

    /** A Describe entry is staged and not submitted yet: nothing is asked before its submit. */
    private fun describeHeld(): Boolean =
        backend.describeStartedThreads.isNotEmpty() && backend.describeSubmits.isEmpty()

    override suspend fun jobSpec(id: String): JobSpec =
        if (id == "spec-4821") {
            // The kashif flag needs kashifBranch and at least two answers, or all fixture
            // questions answered when there are fewer than two. With three questions and one
            // dont_know answer it stays false until a second answer.
            val fixture = backend.f.jobSpec(
                steps = backend.specSteps,
                kashif = backend.kashifBranch &&
                    (backend.answered >= 2 || backend.answered >= backend.f.questions.size),
            )
            // The location saved by saveJobLocation for this spec, if any.
            val location = backend.jobLocationsBySpec[id]
            // The version is the larger of the fixture's and the location's, each taken as 1 when
            // absent, so fixture 1 with location 2 reports 2. The room label is looked up in that
            // home's rooms and is null for an unknown room.
            fixture.copy(
                version = max(fixture.version ?: 1, location?.version ?: 1),
                preferences = backend.jobStyles[id] ?: fixture.preferences,
                householdId = "hh-salim",
                homeId = location?.homeId,
                roomId = location?.roomId,
                roomLabel = location?.roomId?.let { roomId ->
                    backend.fakeRooms[location.homeId].orEmpty().firstOrNull { it.id == roomId }?.label
                },
                locationGate = when {
                    // A started round locks the location before anything else. A staff role turns
                    // only a Ready gate into ApprovalRequired; any other gate passes through.
                    backend.roundStarted -> JobLocationGate.Locked
                    // A household's staff member books nothing alone: a placed job waits for the
                    // owner's approval.
                    backend.activeContext.value?.role == "staff" &&
                        backend.jobLocationGateForTests == JobLocationGate.Ready -> JobLocationGate.ApprovalRequired
                    else -> backend.jobLocationGateForTests
                },
            )
        } else throw TikramApiException("not_found", 404, "No Job Spec $id")

    override suspend fun saveJobLocation(
        specId: String,
        expectedVersion: Int,
        homeId: String,
        roomId: String?,
        clientRequestId: String,
    ): JobLocationResult {
        // The membership check runs first, so a caller outside the household gets 403 before any
        // validation.
        if (!backend.hasActiveFakeCustomerMembership()) {
            throw TikramApiException(
                code = "not_permitted",
                status = 403,
                message = "Location requires this household's customer context",
            )
        }
        // Built before validation, because this selection is what a replayed request id is
        // compared with.
        val selection = JobLocationSelection(homeId, roomId, clientRequestId, expectedVersion)
        if (clientRequestId.isBlank()) {
            throw TikramApiException(
                "validation_error", 422, "client_request_id is required",
                field = "client_request_id",
            )
        }
        if (expectedVersion < 1) {
            throw TikramApiException(
                "validation_error", 422, "IfMatchVersion must be a positive integer",
                field = "version",
            )
        }
        // A remembered request id is replayed before the spec, home, room and version checks. The
        // same spec and selection return the stored result with a freshly read Job Spec; a
        // different one gets 409.
        backend.locationsByRequestId[clientRequestId]?.let { remembered ->
            if (remembered.specId != specId || remembered.selection != selection) {
                throw TikramApiException(
                    "idempotency_conflict", 409,
                    "client_request_id was used for another selection",
                )
            }
            val current = backend.jobLocationsBySpec[specId]
            // A replay also fails once a later request has moved the spec to another home or room.
            if (current?.homeId != homeId || current.roomId != roomId) {
                throw TikramApiException(
                    "location_superseded", 409, "A later location selection replaced this one",
                )
            }
            return remembered.result.copy(jobSpec = backend.ask.jobSpec(specId))
        }
        if (specId != "spec-4821") {
            throw TikramApiException("not_found", 404, "No Job Spec $specId")
        }
        if (backend.fakeHomes.none { it.id == homeId }) {
            throw TikramApiException("not_found", 404, "No home $homeId")
        }
        if (roomId != null &&
            backend.fakeRooms[homeId].orEmpty().none { it.id == roomId }
        ) {
            throw TikramApiException(
                "invalid_location", 422, "Room does not belong to this home", field = "room_id",
            )
        }
        // The current spec's gate, status and merged version decide whether the save may go on.
        val current = backend.ask.jobSpec(specId)
        // Only a spec still collecting or routed, with no round started and an unlocked gate, can
        // change its location.
        if (backend.roundStarted ||
            current.locationGate == JobLocationGate.Locked ||
            current.status !in listOf("collecting", "routed")
        ) {
            throw TikramApiException("location_locked", 409, "Job location can no longer change")
        }
        // expectedVersion must equal the merged version from jobSpec; on a mismatch the details
        // carry current_version so the client can retry.
        if (current.version != expectedVersion) {
            throw TikramApiException(
                code = "stale_version",
                status = 409,
                message = "The Job Spec changed before this location was saved",
                details = cmfObject { put("current_version", current.version) },
            )
        }
        val existing = backend.jobLocationsBySpec[specId]
        // Saving the same home and room again keeps the version, while any change adds one:
        // expected 1 with a new home stores 2, and jobSpec then reports 2.
        val nextVersion = if (
            existing?.homeId == homeId && existing.roomId == roomId
        ) expectedVersion else expectedVersion + 1
        backend.jobLocationsBySpec[specId] =
            FakeTikramBackend.FakeAssignedLocation(homeId, roomId, nextVersion)
        // The spec is read after the store, so the result carries the new version; it is
        // remembered under the request id for replays.
        val result = JobLocationResult(selection, backend.ask.jobSpec(specId))
        backend.locationsByRequestId[clientRequestId] =
            FakeTikramBackend.FakeLocationRequest(specId, selection, result)
        return result
    }

    override suspend fun saveJobPreferences(specId: String, style: StylePreferences): StylePreferences {
        // The version is one past the spec's saved style, or past the household style when none is
        // saved: household version 3 gives 4, then 5. No expected version is checked.
        val saved = style.copy(
            version = (backend.jobStyles[specId] ?: backend.householdStyle).version + 1,
            overridden = style.overriddenAgainst(backend.householdStyle),
        )
        backend.jobStyles[specId] = saved
        return saved
    }

    override suspend fun media(id: String): Media {
        // The kind comes from the id prefix the upload methods give; unlike the uploads, every
        // kind here carries the stain findings.
        val video = id.startsWith("media-video")
        val audio = id.startsWith("media-voice")
        return Media(
            id,
            when { video -> "video"; audio -> "audio"; else -> "image" },
            "ready",
            null,
            true,
            null,
            backend.stainFindings,
            if (video || audio) null else backend.photoUrl(id),
        )
    }

    override suspend fun priceCards(jobSpecId: String): List<PriceCard> {
        // Each card is stamped with the Job Spec version it prices.
        val version = backend.ask.jobSpec(jobSpecId).version
        // On the Kashif branch the Kashif card leads and the fixed card is shown unavailable.
        // Otherwise the fixed card comes with the band pros quote for the job, shown as a range.
        val cards = if (backend.kashifBranch) listOf(
            backend.f.priceCardKashif,
            backend.f.priceCardFixed.copy(available = false, unavailableReason = "Not sure enough yet"),
        ) else listOf(
            backend.f.priceCardFixed,
            backend.f.priceCardQuote,
            backend.f.priceCardKashif,
        )
        // Every card is stamped with the one version read above.
        return cards.map { it.copy(jobSpecVersion = version) }
    }

    override suspend fun homeHistory(
        specId: String,
        householdId: String,
        category: String,
        leaf: String,
    ): HomeHistoryLook {
        val look = backend.recallHistory(specId, householdId, category, leaf)
        // Only a look for the active household is cached; the decide, approve and revisit calls
        // read that cache when its household matches.
        if (look.householdId == backend.activeHouseholdId()) {
            backend.historyBySpec[specId] = look
        }
        return look
    }

    override suspend fun decideHomeHistory(
        specId: String,
        householdId: String,
        yes: Boolean,
        damageNote: String?,
    ): HomeHistoryLook {
        // A cached look for another household is ignored, and the history is recalled afresh
        // without a category or leaf.
        val recalled = backend.historyBySpec[specId]?.takeIf { it.householdId == householdId }
            ?: backend.recallHistory(specId, householdId, null, null)
        // The offer stands only if the customer said yes and the household's
        // policy is not Never.
        val shown = yes &&
            backend.historyUseByHousehold[householdId] != HomeHistoryUse.Never
        // Declining, a Never policy, no matches or an unrelated classification all clear both
        // summaries and mark the summary skipped.
        if (!shown || recalled.matches.isEmpty() || recalled.classification == "unrelated") {
            return backend.rememberHistory(
                recalled.copy(summary = null, approvedSummary = null, optedIn = false, summarySkipped = true),
            )
        }
        // Prices are stripped from the note, and a note blank after stripping becomes null.
        val note = damageNote?.let { HomeHistory.stripPrices(it) }?.takeIf { it.isNotBlank() }
        // The "happened" line comes from the matched records; the customer's
        // note is passed in separately.
        val drafted = HomeHistory.draftSummary(
            happened = HomeHistory.happenedLine(recalled.matches),
            classification = recalled.classification,
            damageNote = note,
        )
        // approvedSummary is left as it was; only approveHomeHistory sets it.
        return backend.rememberHistory(
            recalled.copy(
                summary = drafted,
                optedIn = true,
                summarySkipped = false,
                damageNote = note,
                declined = false,
            ),
        )
    }

    override suspend fun approveHomeHistory(
        specId: String,
        householdId: String,
        add: Boolean,
        text: String,
    ): HomeHistoryLook {
        val recalled = backend.historyBySpec[specId]?.takeIf { it.householdId == householdId }
            ?: backend.recallHistory(specId, householdId, null, null)
        if (!add) {
            // Declining clears any approved line and marks the look declined.
            return backend.rememberHistory(recalled.copy(approvedSummary = null, declined = true))
        }
        val line = HomeHistory.stripPrices(text).trim()
        // A line blank after stripping prices returns the look unchanged and unsaved, not an
        // error.
        if (line.isBlank()) return recalled
        return backend.rememberHistory(
            recalled.copy(approvedSummary = line, optedIn = true, declined = false),
        )
    }

    override suspend fun revisitHomeHistory(
        specId: String,
        householdId: String,
        revisit: Boolean,
    ): HomeHistoryLook {
        val recalled = backend.historyBySpec[specId]?.takeIf { it.householdId == householdId }
        // Without a recalled look for this household there is nothing to revisit.
            ?: return HomeHistoryLook(householdId, specId, "unrelated", emptyList())
        // Only the revisit choice changes; the summaries and opt-in stay as remembered.
        return backend.rememberHistory(
            recalled.copy(
                revisitChoice = if (revisit) "revisit" else "new",
            ),
        )
    }
}

/**
 * The safety classes the fake's concierge reads from a customer's words, as the app names them
 * (`gas`, `sparks`), with their events and the gas valve question.
 */
internal object FakeSafety {
    /**
     * card() copies these fields into the card map, and raiseSafety posts the title as the card's
     * text.
     */
    val gas = SafetyEvent(
        id = "safety-gas",
        safetyClass = "gas",
        steps = listOf(
            "Close the gas cylinder valve",
            "Open the windows and doors",
            "Don't switch lights or appliances on or off",
        ),
        circuitHint = null,
        acknowledgedAt = null,
        title = "Gas smell: close the valve and air the room",
    )
    val sparks = SafetyEvent(
        id = "safety-sparks",
        safetyClass = "sparks",
        steps = listOf(
            "Switch that circuit off at the board",
            "Don't touch the socket or the switch",
        ),
        circuitHint = null,
        acknowledgedAt = null,
        title = "Sparks: switch off the power to it",
    )
    /**
     * ackSafety looks ids up in this list; any other id counts as unknown there.
     */
    val events = listOf(gas, sparks)

    /**
     * Tied to the gas event by safetyEventId; answerCard and ackSafety recognise it by its id.
     */
    val gasValve = QuestionAsk(
        "qa-gas-valve", "QC.SAFETY.GAS_VALVE_CLOSED", "question",
        "Is the cylinder valve closed and are the windows open?", null, "chips",
        listOf(
            Chip("yes", "Yes, it's closed"),
            Chip("no", "No"),
            Chip("dont_know", "I don't know"),
        ),
        true, null, "asked",
        safetyEventId = gas.id,
    )

    /** The event [words] call for: a gas smell, or sparks and burning; null for anything else. */
    fun eventFor(words: String?): SafetyEvent? {
        // Matching ignores case; null words give null.
        val t = words?.lowercase() ?: return null
        return when {
            // Gas is checked first, so "gas near a spark" gives gas. The word boundaries make
            // "gas" match only as a whole word, so "gasket" does not match.
            Regex("\\bgas\\b").containsMatchIn(t) || "غاز" in t -> gas
            // Plain substrings, so "sparking" matches "spark".
            listOf("spark", "burning smell", "burnt", "hot socket", "overheating").any { it in t } -> sparks
            else -> null
        }
    }

    /** The card of [event], as the thread's safety card and a hold's details carry it. */
    fun card(event: SafetyEvent): CmfObject = cmfObject {
        // The card always names the fixture spec id, whichever event it carries.
        put("safety_event_id", event.id)
        put("class", event.safetyClass)
        put("title", event.title)
        putStrings("steps", event.steps)
        put("job_spec_id", FakeFixtures.SPEC_ID)
    }
}
