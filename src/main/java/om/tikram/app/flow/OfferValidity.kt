package om.tikram.app.flow

/** How long a handyman's quote stands, and how its deadline reads. */
object OfferValidity {
    const val DEFAULT_HOURS = 24
    const val MIN_HOURS = 1

    /** The longest a quote may stand, in hours. */
    const val MAX_HOURS = 336

    /** The validity choices offered, in hours. */
    val HOURS = listOf(1, 3, 6, 24, 72, 168)

    /**
     * 3,600,000 ms as a Long, so hours × HOUR_MS can't overflow Int.
     */
    private const val HOUR_MS = 60 * 60_000L

    /**
     * For example, 0 becomes 1 and 500 becomes 336, which is fourteen days.
     */
    fun clamp(hours: Int): Int = hours.coerceIn(MIN_HOURS, MAX_HOURS)

    /** The deadline sent with the quote. */
    fun untilMs(nowMs: Long, hours: Int): Long = nowMs + clamp(hours) * HOUR_MS

    /** Whether the quote is gone: the server marked it expired, or [validUntil] has passed. */
    fun expired(status: String?, validUntil: String?, nowMs: Long): Boolean =
        serverExpired(status) || (parseInstant(validUntil)?.let { nowMs >= it } ?: false)

    /** Whether the server has marked the quote expired. */
    fun serverExpired(status: String?): Boolean = status == "expired"

    /**
     * Null when the deadline can't be read.
     */
    fun minutesLeft(validUntil: String?, nowMs: Long): Int? {
        val until=parseInstant(validUntil)?:return null
        // A reached or passed deadline reads as 0, never negative.
        if(nowMs>=until)return 0
        return closesInMinutes(until-nowMs)
    }

    /** Which validity line a card carries, or none when the deadline can't be read. */
    fun line(status: String?, validUntil: String?, nowMs: Long): ValidityLine? {
        val validUntilMs = parseInstant(validUntil)
        return when {
            // The server status comes first, so an expired quote shows Expired even without a
            // readable deadline.
            serverExpired(status) -> ValidityLine.Expired
            validUntilMs == null -> null
            nowMs >= validUntilMs -> ValidityLine.Expired
            // Under an hour left is Soon; exactly one hour left is still Until.
            validUntilMs - nowMs < HOUR_MS -> ValidityLine.Soon
            else -> ValidityLine.Until
        }
    }

    /** Like [line], but only the server's status decides expiry; the clock isn't read. */
    fun serverLine(status: String?, validUntil: String?): ValidityLine? = when {
        serverExpired(status) -> ValidityLine.Expired
        parseInstant(validUntil) == null -> null
        else -> ValidityLine.Until
    }
}
