package om.tikram.app.feature.feedback

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats an epoch instant as HH:mm wall-clock time in Asia/Muscat.
 */
fun muscatClock(epochMs: Long): String =
    SimpleDateFormat("HH:mm", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Muscat") }
        .format(Date(epochMs))

/**
 * The epoch instant when the rate limit lifts, measured from client now.
 * Without a retry-after value it falls back to ten minutes; negative waits
 * count as zero.
 */
fun rateGoesOutAtMs(nowMs: Long, retryAfterS: Int?): Long =
    nowMs + (retryAfterS ?: 600).coerceAtLeast(0) * 1000L
