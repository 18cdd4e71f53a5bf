package om.tikram.app.flow

import java.io.IOException
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.Me
import om.tikram.app.data.repo.SessionState
import om.tikram.app.design.AppLanguage
import om.tikram.app.voice.VoiceState

private const val CONFIRM_CARD = "QC.GENERIC.CONFIRM"
private const val CONFIRM_NO = "no"
private const val CONFIRM_YES = "yes"
const val EQUIPMENT_PHOTO_CHIP = "photo"
/**
 * 900_000 ms is 15 minutes.
 */
private const val OFFER_VALID_UNTIL_TOLERANCE_MS = 900_000L

/** True while a voice capture is under way, or was cancelled with a clip still held. */
internal fun voiceBlocksDescribeEntry(state: VoiceState?): Boolean =
    state == VoiceState.Asking ||
        state is VoiceState.Arming ||
        state is VoiceState.Recording ||
        state is VoiceState.Stopping ||
        state is VoiceState.Transcribing ||
        state is VoiceState.Review ||
        state is VoiceState.Sending ||
        (state is VoiceState.Cancelled && state.clip != null)

/**
 * Whether arriving on [route] abandons a required Describe entry.
 *
 * The Describe, safety, problem and AI consent routes do not count, nor
 * does an entry held for safety. A null route is never an abandonment.
 */
internal fun describeEntryAbandonedOnRoute(
    route: String?,
    required: Boolean,
    heldSafety: Boolean,
): Boolean =
    route != null
        && required
        && !heldSafety
        && route != "ak-describe"
        && route != "ak-safety"
        && route != "ak-problem"
        && route != "ob-13-ai-consent"
        && route != "ob-13b-ai-declined"

/**
 * Where a signed-in partner who never finished setup must continue: the
 * name step, then the shop step. null = no verified profile, or the
 * verified profile has both a name and a durable shop.
 */
internal fun partnerOnboardingResumeRoute(
    state: SessionState,
): String? {
    if (!state.signedIn || state.app != "partner") return null
    // The cached profile is used only when its id matches the verified user id, so a stale or
    // unverified profile yields no resume route.
    val me = state.me?.takeIf {
        state.verifiedUserId != null && it.id == state.verifiedUserId
    } ?: return null
    if (me.name.isNullOrBlank()) return "ob-09-name"
    if (!hasServerMerchant(me)) return "ob-09b-who-listed"
    return null
}

/**
 * Only a "pro" context with a non-blank merchant id counts as a server shop; other kinds are
 * ignored.
 */
private fun hasServerMerchant(me: Me): Boolean =
    me.contexts.any { it.kind == "pro" && !it.merchantId.isNullOrBlank() }

/** Where to send a partner after their name has been saved: the licence
 *  step when the verified profile has a server shop, otherwise the shop step. */
internal fun partnerStepAfterName(state: SessionState): String {
    val me = state.me?.takeIf {
        // Not being signed in, or a profile that does not match the verified id, leads to the shop
        // step.
        state.signedIn && state.verifiedUserId != null && it.id == state.verifiedUserId
    }
    return if (me != null && hasServerMerchant(me)) "ob-14-licence" else "ob-09b-who-listed"
}

/** Where to send a partner after the PIN: the name step until the verified
 *  profile has a name, then notifications when a shop exists, otherwise
 *  the shop step. */
internal fun partnerStepAfterPin(state: SessionState): String {
    // Without a verified profile the name step is the fallback, so the name is asked for before
    // anything else.
    val me = verifiedCurrentMe(state) ?: return "ob-09-name"
    if (me.name.isNullOrBlank()) return "ob-09-name"
    return if (hasServerMerchant(me)) "ob-12-notifications" else "ob-09b-who-listed"
}

/** Where to send a customer after the PIN: the name step until the verified
 *  profile has a name, then notifications when AI processing abroad was
 *  consented to, otherwise the style step. */
internal fun customerStepAfterPin(state: SessionState): String {
    val me = verifiedCurrentMe(state) ?: return "ob-09-name"
    if (me.name.isNullOrBlank()) return "ob-09-name"
    // Consent counts only when it is stored as exactly true; a missing key or false leads to the
    // style step.
    return if (me.consents["ai_processing_abroad"] == true) "ob-12-notifications" else "ob-09b-style"
}

/** Genuine connectivity failures only. A request the server refused is
 *  not offline. */
internal fun isOffline(error: Throwable): Boolean =
    error is IOException && error !is TikramApiException

/** When a refused lockout lifts: the server's own figure when it gave a
 *  positive one, the documented figure when it did not. */
internal fun lockSeconds(refused: TikramApiException, documented: Int): Int =
    refused.retryAfterS?.takeIf { it > 0 } ?: documented

/** How long until the digit set that was refused may be asked again.
 *  Zero for any other set. */
internal fun lockSecondsLeft(
    lockedDigits: String?,
    digits: String,
    lockedUntil: Long,
    now: Long,
): Int =
    if (lockedDigits == digits) secondsUntil(lockedUntil, now) else 0

/** The device chooser's code mapped to the server's language vocabulary. */
internal fun apiLanguage(code: String?): String = AppLanguage.api(code)

/** Whether a Home visit starts fresh rather than continuing the Describe
 *  session it came from. A camera return always starts fresh. */
internal fun homeEntryFresh(
    camera: Boolean,
    specId: String?,
    seen: Pair<String, String>?,
    jobId: String?,
    roundId: String?,
): Boolean = camera || !homeEntryContinues(specId, seen, jobId, roundId)

/** Whether Home was entered from the same Describe specification, still
 *  collecting, with no new job or round opened. */
internal fun homeEntryContinues(
    specId: String?,
    seen: Pair<String, String>?,
    jobId: String?,
    roundId: String?,
): Boolean = specId != null
    && jobId == null
    && roundId == null
    && seen != null
    && seen.first == specId
    && seen.second == "collecting"

/** The last segment of the path an upload was stamped with. Null when
 *  there is no path or it is blank. */
internal fun pickedProblem(problemPath: String?): String? {
    val stored = problemPath?.trim()
    // Trimming first makes a whitespace-only path count as no path.
    if (stored.isNullOrEmpty()) return null
    // Without a slash the whole trimmed path is kept, so "a/b/c" gives "c" and "c" gives "c".
    return stored.substringAfterLast('/')
}

/** Whether a new upload belongs to a different problem than the one held.
 *  Unknown on either side is no. */
internal fun pickNeedsNewThread(heldProblemPath: String?, newProblemPath: String?): Boolean {
    // If either side's problem is unknown, the held thread is kept.
    val held = pickedProblem(heldProblemPath) ?: return false
    val picked = pickedProblem(newProblemPath) ?: return false
    return held != picked
}

/** Whether the server refused because the request needs a thread of its
 *  own: exactly a 409 with new_request_needs_new_thread. */
internal fun needsNewRequestThread(error: Throwable): Boolean =
    error is TikramApiException &&
        error.status == 409 &&
        error.code == "new_request_needs_new_thread"

/** Posts to [thread]. When the server answers that the request needs its
 *  own thread, opens one and posts there instead. null when no thread was
 *  opened; the refusal is rethrown when the opened thread is the same one,
 *  and any other refusal is rethrown as is. */
internal suspend fun <T> postInOwnRequestThread(
    thread: String,
    openNewThread: suspend () -> String?,
    post: suspend (String) -> T,
): Pair<String, T>? {
    try {
        // Only a TikramApiException is examined; any other failure from post propagates untouched.
        return thread to post(thread)
    } catch (e: TikramApiException) {
        if (!needsNewRequestThread(e)) throw e
        // When no thread can be opened, the refusal is swallowed and the caller gets null instead
        // of an exception.
        val own = openNewThread() ?: return null
        // Posting again to the same thread would only draw the same refusal, so the original error
        // is rethrown rather than retried.
        if (own == thread) throw e
        return own to post(own)
    }
}
