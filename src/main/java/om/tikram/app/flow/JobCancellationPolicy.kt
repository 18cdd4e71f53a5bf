package om.tikram.app.flow

import om.tikram.app.data.model.CancellationQuote
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.Message

/**
 * A price projection counts only when the read is ready for the expected scope
 * and job, the projected home is the job's stored home, and prices may be seen.
 */
internal fun cancellationPriceProjectionIsCurrent(
    readReady: Boolean,
    expectedScope: String?,
    returnedScope: String?,
    expectedJobId: String?,
    currentJob: Job?,
    projectedHomeId: String?,
    seesPrices: Boolean?
): Boolean = currentJob != null &&
    !currentJob.homeId.isNullOrBlank() &&
    readReady &&
    !expectedScope.isNullOrBlank() &&
    returnedScope == expectedScope &&
    !expectedJobId.isNullOrBlank() &&
    currentJob.id == expectedJobId &&
    projectedHomeId == currentJob.homeId &&
    seesPrices == true

/** True when the signed-in user, auth generation, context and job still match the captured scope. */
internal fun jobCancellationScopeMatches(
    expected: JobCancellationScope,
    signedIn: Boolean,
    verifiedUserId: String?,
    authGeneration: Long,
    contextKey: String?,
    contextVersion: Long,
    job: Job
): Boolean = signedIn &&
    verifiedUserId == expected.userId &&
    authGeneration == expected.authGeneration &&
    expected.userId.isNotBlank() &&
    expected.contextKey.isNotBlank() &&
    expected.jobId.isNotBlank() &&
    expected.storedHomeId.isNotBlank() &&
    contextKey == expected.contextKey &&
    contextVersion == expected.contextVersion &&
    job.id == expected.jobId &&
    job.homeId == expected.storedHomeId

/**
 * A quote can be confirmed only when it is allowed with no reason, at the
 * request or booking stage, with no fee, no negative amounts, equal held and
 * refund amounts where both are known, no refund days, and either a release of
 * the authorisation or no money held or refunded.
 */
internal fun cancellationQuoteCanConfirm(quote: CancellationQuote): Boolean =
    quote.allowed &&
        quote.reason == null &&
        quote.stage in setOf("request", "booking") &&
        quote.feeBaisa in setOf(null, 0L) &&
        listOf(quote.heldBaisa, quote.refundBaisa).all { it == null || it >= 0 } &&
        (quote.heldBaisa == null || quote.refundBaisa == null || quote.heldBaisa == quote.refundBaisa) &&
        quote.refundDays in setOf(null, 0) &&
        quote.refundOrRelease in setOf(null, "release_authorisation") &&
        (quote.refundOrRelease != null || (
            (quote.heldBaisa ?: 0L) == 0L &&
                (quote.refundBaisa ?: 0L) == 0L
            ))

/** The returned job is the scoped job, on its stored home, and cancelled. */
internal fun isConfirmedJobCancellation(
    expected: JobCancellationScope,
    returned: Job
): Boolean = returned.id == expected.jobId &&
    returned.homeId == expected.storedHomeId &&
    returned.status == "cancelled"

/**
 * Text of a server system event about the cancellation of [job]: a
 * job_cancelled card that bears no prices, or a job_cancel_money card whose
 * prices may be shown for the authorized stored home. Anything else gives null.
 */
internal fun cancellationEventText(
    message: Message,
    job: Job?,
    authorizedStoredHomeId: String?,
    canSeeStoredHomePrices: Boolean
): String? {
    // Only system-kind events from a system sender qualify; any other message gives null even with
    // a matching card.
    if (message.kind != "system_event" || message.senderKind != "system") return null
    // Without a job there is nothing to match the event against.
    val current = job ?: return null
    // A stored home is required even for price-free cards, and the event must name this job.
    if (current.homeId.isNullOrBlank() || message.jobId != current.id) return null
    // The translation wins over the original text; blank values fall through, and no usable text
    // gives null.
    val words = message.translation?.takeIf { it.isNotBlank() }
        ?: message.text?.takeIf { it.isNotBlank() }
        ?: return null
    // A missing card or code falls to the else branch and hides the text.
    val code = message.card?.string("code")
    // A card marked price-bearing shows only as job_cancel_money for the authorised stored home
    // with prices visible; job_cancelled must not be price-bearing.
    val allowed = when (code) {
        "job_cancelled" -> message.priceBearing != true
        "job_cancel_money" -> message.priceBearing == true &&
            authorizedStoredHomeId == current.homeId &&
            canSeeStoredHomePrices
        else -> false
    }
    return if (allowed) words else null
}
