/*
 * Turns a 409 safety error from the API into a recovery state that carries the caller's submission
 * context and the card, text and language sent by the server. The parse function checks status and
 * code, then reads each detail, treating any lookup that throws as absent. It builds a Hold for
 * the hold code and a Question otherwise.
 */
package om.tikram.app.flow

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.CmfObject

/**
 * Closed to the two variants below, so a when over it needs no else branch.
 */
sealed class DescribeSafetyRecovery {
    /**
     * The parser passes these context values through from the caller unchanged and checks only the
     * three ids for blankness.
     */
    abstract val threadId: String
    abstract val submitId: String
    abstract val entryEpoch: Long
    abstract val ownerId: String
    abstract val authGeneration: Long
    abstract val contextKey: String?
    abstract val contextVersion: Long
    abstract val card: CmfObject
    abstract val text: String
    abstract val lang: String

    /**
     * Built only for the safety_hold code; eventId is always non-blank, and sourceThreadId is null
     * when absent or blank.
     */
    data class Hold(
        override val threadId: String,
        override val submitId: String,
        override val entryEpoch: Long,
        override val ownerId: String,
        override val authGeneration: Long,
        override val contextKey: String?,
        override val contextVersion: Long,
        override val card: CmfObject,
        override val text: String,
        override val lang: String,
        val eventId: String,
        val sourceThreadId: String?,
    ) : DescribeSafetyRecovery()

    /**
     * Built only for safety_question_required; questionAskId is always non-blank.
     */
    data class Question(
        override val threadId: String,
        override val submitId: String,
        override val entryEpoch: Long,
        override val ownerId: String,
        override val authGeneration: Long,
        override val contextKey: String?,
        override val contextVersion: Long,
        override val card: CmfObject,
        override val text: String,
        override val lang: String,
        val questionAskId: String,
    ) : DescribeSafetyRecovery()
}

// Maps a 409 safety error to a recovery state; returns null when any required detail is missing or blank.
fun parseDescribeSafetyRecovery(
    error: TikramApiException,
    threadId: String,
    submitId: String,
    entryEpoch: Long,
    ownerId: String,
    authGeneration: Long,
    contextKey: String?,
    contextVersion: Long,
): DescribeSafetyRecovery? {
    // Any other status or code yields null, e.g. a 409 with a different code.
    if (error.status != 409 || error.code !in setOf("safety_hold", "safety_question_required")) {
        return null
    }
    val details = error.details ?: return null
    // runCatching turns any exception from the lookup into null, and an empty card counts as
    // missing.
    val card = runCatching { details.obj("card") }.getOrNull()
        ?.takeIf { !it.isEmpty }
        ?: return null
    val text = runCatching { details.string("text") }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
    val lang = runCatching { details.string("lang") }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
    // Blank ids reject the whole error even when every detail is present.
    if (listOf(threadId, submitId, ownerId).any { it.isBlank() }) return null
    if (error.code == "safety_hold") {
        val eventId = runCatching { details.string("event_id") }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: return null
        // Unlike eventId, a missing or blank source id does not reject the hold.
        val sourceThreadId = runCatching { details.string("source_thread_id") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
        return DescribeSafetyRecovery.Hold(
            threadId = threadId,
            submitId = submitId,
            entryEpoch = entryEpoch,
            ownerId = ownerId,
            authGeneration = authGeneration,
            contextKey = contextKey,
            contextVersion = contextVersion,
            card = card,
            text = text,
            lang = lang,
            eventId = eventId,
            sourceThreadId = sourceThreadId,
        )
    }
    // Reached only for safety_question_required, since the check above admits just two codes.
    val questionAskId = runCatching { details.string("question_ask_id") }.getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: return null
    return DescribeSafetyRecovery.Question(
        threadId = threadId,
        submitId = submitId,
        entryEpoch = entryEpoch,
        ownerId = ownerId,
        authGeneration = authGeneration,
        contextKey = contextKey,
        contextVersion = contextVersion,
        card = card,
        text = text,
        lang = lang,
        questionAskId = questionAskId,
    )
}
