package om.tikram.app.flow

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.SpecPhoto
import om.tikram.app.data.repo.AskRepository
import om.tikram.app.feature.ask.ChatLine
import om.tikram.app.feature.ask.PhotoNote

suspend fun pinnedThreadOf(ask: AskRepository, threadId: String): ChatThread? =
    try {
        ask.thread(threadId)
    } catch (error: TikramApiException) {
        // On 404, 405 or 501, fall back to the household thread, and return null when its id is
        // not the one asked for. Any other status propagates to the caller.
        if (error.status == 404 || error.status == 405 || error.status == 501) {
            ask.householdThread().takeIf { it.id == threadId }
        } else {
            throw error
        }
    }

/** The safety event id carried by a message's card; a card that cannot be read yields none. */
internal fun safetyIdOf(message: Message): String? =
    try {
        message.card?.string("safety_event_id")
    } catch (e: Exception) {
        null
    }

/**
 * The newest safety card the household has not yet acknowledged, else the latest one.
 * Null when none has been delivered.
 */
fun openSafetyCard(model: FlowModel, view: AskView): Message? {
    val cards = view.messages.filter { it.kind == "safety_card" }
    // A card whose id is missing or unreadable never counts as open. When every card is
    // acknowledged, the latest card is returned anyway.
    return cards.lastOrNull { (safetyIdOf(it) ?: return@lastOrNull false) !in model.safetyAcked }
        ?: cards.lastOrNull()
}

/** Where a drafting session should be. `null` means stay on the current screen. */
fun askTarget(model: FlowModel, view: AskView): String? =
    staffAskTarget(model.currentHouseholdAccess(), rawAskTarget(model, view))

private fun rawAskTarget(model: FlowModel, view: AskView): String? {
    // A local safety hold overrides everything else, including the describe step.
    if (model.localSafetyHold) return "ak-safety"
    // While a describe entry is required, only an unacknowledged safety card anywhere in the
    // thread can send the user elsewhere.
    if (model.describeEntryRequired) {
        val openSafety = view.messages.asReversed().any { message ->
            if (message.kind != "safety_card") return@any false
            val single = safetyIdOf(message)?.takeIf { it !in model.safetyAcked }
            single != null
        }
        return if (openSafety) "ak-safety" else "ak-describe"
    }
    // Walk the thread newest first; the first card that decides a screen wins.
    for (message in view.messages.asReversed()) {
        when (message.kind) {
            "safety_card" -> {
                val safetyId = safetyIdOf(message)
                if (safetyId != null && safetyId !in model.safetyAcked) return "ak-safety"
            }
            "question_card" -> {
                // A question card with no id ends the walk with null, so older cards are never
                // consulted.
                val questionId = message.card?.string("question_ask_id") ?: return null
                val routed = view.spec?.status == "routed"
                // In a routed spec, a non-customer plain-text reply after this question means the
                // route has moved on past it.
                val laterRouteReply = routed &&
                    view.messages.any {
                        it.seq > message.seq &&
                            it.senderKind != "customer" &&
                            it.card == null &&
                            (it.kind == "text" || it.kind == null) &&
                            !it.text.isNullOrBlank()
                    }
                if (!questionStillOpen(model, questionId) || laterRouteReply ||
                    (routed && model.answers.containsKey(questionId))
                ) {
                    // When no routed target applies, the question screen is used as a fallback.
                    routedAskTarget(model, view)?.let { return it }
                }
                val question = model.questions[questionId] ?: return null
                return if (question.subtype == "self_test") "ak-selftest" else "ak-understand"
            }
            "price_card" -> {
                val route = view.spec?.route ?: return null
                return if (route.startsWith("inspect")) {
                    "ak-kashif"
                } else if (model.photoMediaId != null && !model.photoSeen) {
                    "ak-photo"
                } else {
                    "ak-diagnosis"
                }
            }
        }
    }
    // When no card decides a screen, routing depends only on the spec.
    return routedAskTarget(model, view)
}

/** The typed words when not blank, else the first message's transcript, else its non-blank text. */
fun customerWords(typed: String?, first: Message?): String? =
    typed?.takeIf { it.isNotBlank() }
        ?: first?.let { message ->
            message.transcript?.words() ?: message.text?.takeIf { it.isNotBlank() }
        }

private fun questionStillOpen(model: FlowModel, id: String): Boolean =
    model.questions[id]?.state?.let { state ->
        state !in setOf("answered", "superseded", "expired")
    } ?: true

private fun routedAskTarget(model: FlowModel, view: AskView): String? {
    val spec = view.spec ?: return null
    val last = view.lastCard
    // With no last card, any eligible message with seq 0 or more counts as a later text turn.
    val lastCardSeq = last?.seq ?: -1L
    val hasLaterTextTurn = view.messages.any { message ->
        message.seq > lastCardSeq &&
            message.senderKind != "customer" &&
            message.card == null &&
            (message.kind == "text" || message.kind == null) &&
            !message.text.isNullOrBlank()
    }
    // Delivered when the spec is routed, or when a later text turn exists and a route is already
    // set.
    val routeAdvanceDelivered = spec.status == "routed" ||
        (hasLaterTextTurn && !spec.route.isNullOrBlank())
    if (!routeAdvanceDelivered) return null
    return when {
        // For "quotes" with no round id, this falls through to "ak-diagnosis".
        spec.route == "quotes" && model.roundId != null -> "mt-invite"
        spec.route?.startsWith("inspect") == true -> "ak-kashif"
        else -> "ak-diagnosis"
    }
}

/** The diagnosis conversation from the shared projection, without spec photos. The customer's
 *  opening turn matching [said] is dropped, or relabelled with [photoLabel] when it is a photo. */
fun diagnosisHistory(
    messages: List<Message>,
    said: String?,
    photoLabel: String,
    questionText: (String) -> String? = { it },
    chipLabel: (String, String) -> String? = { _, label -> label },
    specPhotoIds: Set<String> = emptySet(),
    mediaKinds: Map<String, String> = emptyMap(),
    threadScope: String? = null,
): List<ChatLine> {
    val lines = conversationHistory(messages, photoLabel, questionText, chipLabel, mediaKinds, threadScope)
        .filterNot { it.photo?.mediaId?.let(specPhotoIds::contains) == true }
    if (said.isNullOrBlank()) return lines
    val saidIndex = lines.indexOfFirst {
        // Text lines are matched by their text and photo lines by their caption. Only the first
        // match is used.
        it.me && (if (it.photo == null) it.text else it.photo?.caption) == said
    }
    if (saidIndex < 0) return lines
    val photo = lines[saidIndex].photo
    if (photo == null) return lines.toMutableList().also { it.removeAt(saidIndex) }
    return lines.mapIndexed { index, line ->
        if (index == saidIndex) line.copy(text = photoLabel, photo = photo.copy(caption = photoLabel)) else line
    }
}

/** The customer's trimmed problem brief from the spec, or null when it is missing or blank. */
fun problemBrief(spec: JobSpec?): String? = spec?.slots?.get("problem.brief")?.text?.trim()?.takeIf { it.isNotEmpty() }

/** The trimmed brief, falling back to the category label when it is null or blank. */
fun diagnosisOverview(brief: String?, categoryLabel: String): String =
    brief?.trim()?.takeIf { it.isNotEmpty() } ?: categoryLabel

/** One photo note per spec photo, carrying its download URL and media id. */
fun specPhotoNotes(photos: List<SpecPhoto>, label: String): List<PhotoNote> =
    photos.map { photo -> PhotoNote(label, "", null, photo.downloadUrl, photo.mediaId) }

/** Key for a diagnosis history: the thread id and the seq the ask starts from. */
fun diagnosisHistoryKey(threadId: String?, askFromSeq: Long): String? =
    if (threadId == null || askFromSeq < 0L) null else "$threadId@$askFromSeq"
