package om.tikram.app.flow

import java.text.NumberFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import om.tikram.app.data.model.Category
import om.tikram.app.data.model.OfferWhy
import om.tikram.app.data.model.TechnicianCard
import om.tikram.app.data.model.TrackingDistance
import om.tikram.app.data.model.Window
import om.tikram.app.design.AppLanguage
import om.tikram.app.design.AvatarKind
import om.tikram.app.feature.job.TrackingDistanceLine

// ---------------------------------------------------------------------------
// FlowFormat.kt — the pure formatting rules of the customer's and
// technician's flow, and nothing else.
//
// Every ISO-8601 timestamp shown on screen goes through `parseInstant`, which
// returns an epoch-millisecond `Long`, and is then formatted in Asia/Muscat.
// Interval labels carry an en-dash ("08:00–09:00").
//
// These functions fail soft on garbage input: null/blank/unparseable gives
// "" (no label) or null (no instant).
// ---------------------------------------------------------------------------

/** The tile key for a category code that has no tile of its own. */
const val HOME_EXTRA_TILE = "handy"

// A sample may sit this far in the future (clock skew) and still count.
private const val TRACKING_DISTANCE_FUTURE_TOLERANCE_MS = 30_000L

// A sample this old is not shown at all.
private const val TRACKING_DISTANCE_HIDE_AFTER_MS = 900_000L

// A sample stays fresh for this long; after it the age is shown and the ETA dropped.
private const val TRACKING_DISTANCE_LIVE_FOR_MS = 180_000L

private val MUSCAT: TimeZone = TimeZone.getTimeZone("Asia/Muscat")

private val UTC: TimeZone = TimeZone.getTimeZone("UTC")

/**
 * The pattern is unanchored, so it finds a stamp inside a sentence. It needs seconds and a Z or
 * ±HH:MM offset.
 */
private val ISO_INSTANT = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(?:\.\d+)?(?:Z|[+-]\d{2}:\d{2})""")

/**
 * The wire's abuse refusal feeds straight through, with its ISO stamp read
 * in [zone]. The stamp arrives EITHER as the structured [retryAtIso] field
 * or as the sentence's own ISO tail: both paths land in the same sentence;
 * with no readable stamp, any ISO fragment is removed and the sentence tidied.
 */
fun visibleAbuseSentence(
    message: String,
    retryAtIso: String?,
    zone: TimeZone,
): String {
    // A structured stamp counts only when it carries a time ('T'). Otherwise the first ISO
    // fragment inside the message is used instead.
    val instant = (retryAtIso?.takeIf { 'T' in it }?.let(::parseInstant)
        ?: ISO_INSTANT.find(message)?.value?.let(::parseInstant))
    // The stamp is formatted in the caller's zone, not in Asia/Muscat.
    val stamp = instant?.let { localRetryStamp(it, zone) }
    return when {
        // Every ISO fragment in the sentence is replaced by the same local stamp.
        stamp != null && ISO_INSTANT.containsMatchIn(message) ->
            message.replace(ISO_INSTANT, stamp)
        // A structured stamp joins a sentence that doesn't carry one yet.
        stamp != null && "Try again later" in message ->
            message.replace(
                "Try again later",
                "Try again on $stamp",
            )
        // With no readable stamp, the fragments are cut and the doubled spaces collapsed. A
        // dangling "on ," left behind by the cut becomes a bare ",".
        stamp == null ->
            message
                .replace(ISO_INSTANT, "")
                .replace(Regex(" +"), " ")
                .replace(" on ,", ",")
                .trim()
        else -> message
    }
}

/** "d MMM 'at' HH:mm" in [zone] for one Unix-ms instant. */
fun localRetryStamp(
    epochMs: Long,
    zone: TimeZone,
): String = SimpleDateFormat("d MMM 'at' HH:mm", Locale.US).apply { timeZone = zone }.format(java.util.Date(epochMs))

/**
 * ONE parser for every ISO-8601 timestamp displayed to a person. A stamp with
 * a time honours its "Z" or ±HH:MM offset and is read as UTC when it has none;
 * a date alone means noon in Asia/Muscat (UTC+4). The arithmetic is on
 * epoch-ms. Returns null when unparseable.
 */
fun parseInstant(text: String?): Long? {
    // Anything shorter than 10 characters cannot hold yyyy-MM-dd.
    if (text.isNullOrBlank() || text.length < 10) return null
    return try {
        // clear() zeroes every field, milliseconds included, so nothing from the current time
        // leaks in. Any fractional seconds in the text are never read.
        val utc = Calendar.getInstance(UTC).apply { clear() }
        var h = 12
        var min = 0
        var s = 0
        var offsetMin = 0
        val y = text.substring(0, 4).toInt()
        val mo = text.substring(5, 7).toInt()
        val d = text.substring(8, 10).toInt()
        // Either 'T' or a space may separate date and time. Shorter text is treated as a date
        // alone.
        if (text.length >= 16 && (text[10] == 'T' || text[10] == ' ')) {
            h = text.substring(11, 13).toInt()
            min = text.substring(14, 16).toInt()
            if (text.length >= 19 && text[16] == ':') s = text.substring(17, 19).toInt()
            // The search starts at index 19, past the date's own hyphens, so only a sign after the
            // seconds or fraction counts as an offset. A "Z" or a missing offset finds nothing and
            // leaves the offset at 0 (UTC).
            val tz = text.indexOfAny(charArrayOf('+', '-'), startIndex = 19)
            if (tz > 0 && text.length >= tz + 6) {
                val sign = if (text[tz] == '-') -1 else 1
                offsetMin = sign * (text.substring(tz + 1, tz + 3).toInt() * 60 + text.substring(tz + 4, tz + 6).toInt())
            }
        } else {
            // Asia/Muscat has no daylight saving, so a fixed +04:00 matches its wall clock.
            offsetMin = 4 * 60 // a date alone → noon at Muscat's fixed +04:00
        }
        utc.set(y, mo - 1, d, h, min, s)
        // The wall-clock fields are set as if in UTC and the offset is then taken off, so 14:00 at
        // +04:00 gives 10:00 UTC and a date alone gives 08:00 UTC.
        utc.timeInMillis - offsetMin * 60_000L
    } catch (_: Exception) {
        null
    }
}

/**
 * A fresh formatter is made on each call because SimpleDateFormat holds mutable state and is not
 * thread-safe. The locale defaults to US, so HH:mm digits stay Latin whatever the app language.
 */
private fun format(
    pattern: String,
    epochMs: Long,
    locale: Locale = Locale.US,
): String =
    SimpleDateFormat(pattern, locale).apply { timeZone = MUSCAT }.format(java.util.Date(epochMs))

/** "HH:mm" in Asia/Muscat for an ISO instant, "" if unparseable. */
fun muscatTime(iso: String?): String = parseInstant(iso)?.let { format("HH:mm", it) }.orEmpty()

/** "d MMM" in Asia/Muscat — the day ONLY, for the headline line. */
fun muscatDay(
    iso: String?,
    language: String,
): String = parseInstant(iso)?.let { format("d MMM", it, AppLanguage.displayLocale(language)) }.orEmpty()

/** "d MMM yyyy" in Asia/Muscat — a date with its year. */
fun muscatDate(
    iso: String?,
    language: String,
): String = parseInstant(iso)?.let { format("d MMM yyyy", it, AppLanguage.displayLocale(language)) }.orEmpty()

/** "d MMM HH:mm" in Asia/Muscat — the ONE calm day-and-time line (never the system zone). */
fun muscatDayTime(
    iso: String?,
    language: String,
): String = parseInstant(iso)?.let { format("d MMM HH:mm", it, AppLanguage.displayLocale(language)) }.orEmpty()

/**
 * The exact wording of the card cooling-off deadline: "6 Jun 2026 14:30".
 * The ISO must carry its own offset; it is formatted into Asia/Muscat, never
 * shifted onto the phone's zone. A string that does not parse strictly gives
 * "" instead of being painted raw.
 */
fun cardCoolingOffDeadline(
    iso: String?,
    language: String,
): String = strictCardDeadline(iso)?.let { format("d MMM yyyy HH:mm", it, AppLanguage.displayLocale(language)) }.orEmpty()

private fun strictCardDeadline(iso: String?): Long? {
    // Only an explicit Z or ±HH:MM offset is acceptable here; [parseInstant]
    // assumes a zone for naive stamps, but the money deadline must
    // never invent its own timezone.
    val stamp =
        iso
            ?.let(
                Regex("""^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d{1,9}))?(Z|[+-]\d{2}:\d{2})$""")::matchEntire,
            )
            ?: return null
    // SSS reads milliseconds, so the fraction is forced to exactly three digits: ".5" becomes
    // ".500" (500 ms, not 5) and ".123456" becomes ".123".
    val fraction = stamp.groupValues[2]
    val normalized =
        stamp.groupValues[1] +
            (if (fraction.isEmpty()) "" else "." + fraction.padEnd(3, '0').take(3)) + stamp.groupValues[3]
    val formatter =
        SimpleDateFormat(
            if (fraction.isEmpty()) "yyyy-MM-dd'T'HH:mm:ssXXX" else "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            Locale.US,
        ).apply { isLenient = false }
    val position = ParsePosition(0)
    val instant = formatter.parse(normalized, position) ?: return null
    // The parse must consume the whole normalized string; a partial parse gives null.
    return instant.time.takeIf { position.index == normalized.length }
}

/** "EEE HH:mm" for a raw Unix-ms instant, in Asia/Muscat. */
fun muscatWeekTime(
    epochMs: Long,
    language: String,
): String = format("EEE HH:mm", epochMs, Locale.forLanguageTag(AppLanguage.resourceTag(language)))

/** "EEE d MMM HH:mm" in Asia/Muscat — the stored-window detail line. */
fun muscatWeekDayTime(
    epochMs: Long,
    language: String,
): String = format("EEE d MMM HH:mm", epochMs, AppLanguage.displayLocale(language))

/** A saved window as one calm interval — "08:00–09:00"; read in Asia/Muscat wall-clock. */
fun windowLabel(window: Window?): String {
    if (window == null) return ""
    // A non-blank wire label always wins over the instants.
    window.label?.takeIf { it.isNotBlank() }?.let { return it }
    val start = muscatTime(window.startAt)
    val end = muscatTime(window.endAt)
    return if (end.isEmpty()) start else "$start–$end"
}

/**
 * One offered window as one calm line: "13 Jun 14:00–16:00", carrying the
 * offered DATE, not only a time-of-day. The on-the-wire [Window.label] comes
 * first, the instants after it, "" when nothing parses. An interval spanning
 * two days names both days; times are 24-hour, read in Asia/Muscat.
 */
fun offeredSlotLabel(
    window: Window?,
    language: String,
): String {
    if (window == null) return ""
    window.label?.takeIf { it.isNotBlank() }?.let { return it }
    val start = parseInstant(window.startAt) ?: return ""
    val end = parseInstant(window.endAt)
    val locale = AppLanguage.displayLocale(language)
    // Days are compared as formatted Asia/Muscat strings, so an interval within one Muscat day
    // prints its date once.
    val date = format("d MMM", start, locale)
    return if (end == null) {
        "$date ${format("HH:mm", start)}"
    } else {
        val endDate = format("d MMM", end, locale)
        if (date == endDate) {
            "$date ${format("HH:mm", start)}–${format("HH:mm", end)}"
        } else {
            "$date ${format("HH:mm", start)} – $endDate ${format("HH:mm", end)}"
        }
    }
}

/**
 * The customer-facing "why it suits" lines. With offered slots, every line
 * that has text is kept. Without them, "in_your_slot" is dropped, "closest"
 * takes the [closestWithoutSlots] wording, and other lines are kept only when
 * they have text.
 */
fun customerWhy(
    lines: List<OfferWhy>,
    offeredSlots: Boolean,
    closestWithoutSlots: String,
): List<OfferWhy> =
    if (offeredSlots) {
        // With offered slots, "in_your_slot" is kept like any other line that has text.
        lines.filter { !it.text.isNullOrBlank() }
    } else {
        lines.mapNotNull { line ->
            when {
                line.code == "in_your_slot" -> null
                // "closest" is kept even when its own text is blank, since its text is replaced.
                line.code == "closest" -> line.copy(text = closestWithoutSlots)
                line.text.isNullOrBlank() -> null
                else -> line
            }
        }
    }

/** Fills the landing pattern with the three counts in the app language's locale. */
fun formatLandingCounts(
    pattern: String,
    ac: Int,
    tank: Int,
    heater: Int,
    language: String,
): String = pattern.format(AppLanguage.displayLocale(language), ac, tank, heater)

/** The first word of a trimmed name, "" when there is none. */
fun firstName(name: String?): String = name?.trim()?.substringBefore(' ')?.takeIf { it.isNotBlank() }.orEmpty()

internal fun avatarFor(name: String?): AvatarKind {
    // Locale.US lowercasing keeps the prefix match independent of the device locale. A null name
    // falls through to Company.
    val n = (name ?: "").lowercase(Locale.US)
    return when {
        n.startsWith("suresh") -> AvatarKind.Suresh
        n.startsWith("rajan") -> AvatarKind.Rajan
        n.startsWith("biju") -> AvatarKind.Biju
        n.startsWith("joseph") -> AvatarKind.Joseph
        n.startsWith("khalid") -> AvatarKind.Khalid
        n.startsWith("salim") -> AvatarKind.Salim
        else -> AvatarKind.Company
    }
}

internal fun avatarFor(technician: TechnicianCard?): AvatarKind = avatarFor(technician?.displayName)

/** Maps a category code (its part before the first '.') onto a home tile key. */
fun categoryKey(code: String?): String =
    when (code.orEmpty().uppercase(Locale.US).substringBefore('.')) {
        "AC", "HVAC" -> "ac"
        "PLUMBING", "PLUMB", "WATER_LEAK" -> "plumb"
        "ELEC", "ELECTRICAL" -> "elec"
        "APPL", "APPLIANCES" -> "appl"
        "TANKS", "HEATERS", "WATER" -> "water"
        "CLEAN", "CLEANING" -> "clean"
        "PEST" -> "pest"
        "PAINT", "PAINTING" -> "paint"
        "WOOD", "CARPENTRY" -> "wood"
        "CCTV" -> "cctv"
        "POOL" -> "pool"
        "GARDEN" -> "garden"
        "MOVERS" -> "movers"
        "CLAY", "ROOF", "WATERPROOFING" -> "clay"
        else -> HOME_EXTRA_TILE
    }

/** The home tile order. */
fun homeTileKeys(): List<String> =
    listOf(
        "ac",
        "plumb",
        "elec",
        "appl",
        "water",
        "clean",
        "pest",
        "more",
        "garden",
        "paint",
        "pool",
    )

/** The catalogue's own name for a tile's category; null for "more" or a blank name. */
fun catalogueNameForTile(
    categories: List<Category>,
    key: String,
): String? {
    if (key == "more") return null
    return categories.firstOrNull { categoryKey(it.code) == key }?.name?.takeIf { it.isNotBlank() }
}

/** "87" for 0.87, clamped to 0..100. */
fun percent(p: Double?): Int = ((p ?: 0.0) * 100).roundToInt().coerceIn(0, 100)

// ---------------------------------------------------------------------------
// Live-tracking distance: the server's distance sample, its age measured
// against the given "now", and the line shown for it.
// ---------------------------------------------------------------------------

/** Km with up to one decimal, grouped ("2.4", "12"). */
fun kmOfMetres(
    metres: Int,
    locale: Locale = Locale.getDefault(),
): String {
    val formatter =
        NumberFormat.getNumberInstance(locale).apply {
            isGroupingUsed = true
            maximumFractionDigits = 1
            minimumFractionDigits = 0
        }
    // Separators follow the locale: in Locale.US, 2437 m gives "2.4" and 1234567 m gives
    // "1,234.6".
    return formatter.format(metres / 1000.0)
}

/**
 * The distance line for one tracking sample. "paused" shows as paused; only
 * "live" and "stale" samples with a strict timestamp, a positive distance and
 * an age inside the shown range become a distance. A stale state or an old
 * sample drops the ETA; an old sample also reports its age in minutes.
 */
fun trackingDistanceLine(
    distance: TrackingDistance?,
    nowEpochMs: Long,
    locale: Locale = Locale.getDefault(),
): TrackingDistanceLine {
    if (distance == null) return TrackingDistanceLine.Unknown
    // A paused sample is shown as paused even with no distance, because the distance is checked
    // only after the state.
    val metres = distance.roundedM?.takeIf { it > 0 }
    when (distance.state) {
        "paused" -> return TrackingDistanceLine.Paused
        "live", "stale" -> Unit
        else -> return TrackingDistanceLine.Unknown
    }
    val sampledAt = strictTrackingInstant(distance.at) ?: return TrackingDistanceLine.Unknown
    // If the subtraction overflows, the line is Unknown rather than wrapping.
    val rawAgeMs = runCatching { Math.subtractExact(nowEpochMs, sampledAt) }.getOrNull()
        ?: return TrackingDistanceLine.Unknown
    // A distance shows only for a positive distance whose age lies between -30 s and just under 15
    // min.
    if (metres == null ||
        rawAgeMs < -TRACKING_DISTANCE_FUTURE_TOLERANCE_MS ||
        rawAgeMs >= TRACKING_DISTANCE_HIDE_AFTER_MS
    ) {
        return TrackingDistanceLine.Unknown
    }
    // A sample up to 30 s in the future counts as age 0.
    val ageMs = rawAgeMs.coerceAtLeast(0L)
    val ageIsStale = ageMs >= TRACKING_DISTANCE_LIVE_FOR_MS
    // A "stale" state drops the ETA even when the sample is fresh. An etaMin of 0 or less is also
    // dropped.
    val etaIsStale = distance.state == "stale" || ageIsStale
    // Minutes are floored: an age of 7 min 59 s shows 7.
    val ageMinutes = (ageMs / 60_000L).toInt().coerceAtLeast(1)
    return TrackingDistanceLine.Away(
        kmOfMetres(metres, locale),
        if (etaIsStale) null else distance.etaMin?.takeIf { it > 0 },
        if (ageIsStale) ageMinutes else null,
    )
}

/**
 * The server's "now": its Date header plus the elapsed-realtime time since
 * that header arrived. Null when either input is missing, time ran backwards,
 * or the sum overflows.
 */
fun trackingServerNowEpochMs(
    serverDateEpochMs: Long?,
    dateReceivedElapsedRealtimeMs: Long?,
    nowElapsedRealtimeMs: Long,
): Long? {
    val serverDate = serverDateEpochMs ?: return null
    val receivedAt = dateReceivedElapsedRealtimeMs ?: return null
    // Elapsed realtime does not move when the wall clock is changed. A negative difference (a
    // received time later than now) gives null.
    val elapsed = runCatching { Math.subtractExact(nowElapsedRealtimeMs, receivedAt) }
        .getOrNull()
        ?.takeIf { it >= 0L }
        ?: return null
    // An overflowing sum gives null rather than a wrapped instant.
    return runCatching { Math.addExact(serverDate, elapsed) }.getOrNull()
}

/**
 * Same strict rules as strictCardDeadline: the offset must be explicit, the fraction is cut or
 * padded to milliseconds, parsing is non-lenient and must be complete.
 */
private fun strictTrackingInstant(text: String?): Long? {
    // Only an explicit Z or ±HH:MM offset is accepted for a tracking sample.
    val stamp =
        text
            ?.let(
                Regex("""^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d{1,9}))?(Z|[+-]\d{2}:\d{2})$""")::matchEntire,
            )
            ?: return null
    val fraction = stamp.groupValues[2]
    val normalized =
        stamp.groupValues[1] +
            (if (fraction.isEmpty()) "" else "." + fraction.padEnd(3, '0').take(3)) + stamp.groupValues[3]
    val formatter =
        SimpleDateFormat(
            if (fraction.isEmpty()) "yyyy-MM-dd'T'HH:mm:ssXXX" else "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            Locale.US,
        ).apply { isLenient = false }
    val position = ParsePosition(0)
    val instant = formatter.parse(normalized, position) ?: return null
    return instant.time.takeIf { position.index == normalized.length }
}

/** A distance rounded to one decimal, without a trailing ".0"; "" for null. */
fun km(value: Double?): String {
    if (value == null) return ""
    // The value is rounded to tenths and printed with Double.toString, so the separator is always
    // '.'. For example, 12.04 gives "12" and 3.96 gives "4".
    val rounded = (value * 10.0).roundToInt() / 10.0
    return if (rounded == rounded.toLong().toDouble()) rounded.toLong().toString() else rounded.toString()
}
