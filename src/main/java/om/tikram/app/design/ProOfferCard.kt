package om.tikram.app.design

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/*
 * Pro.kt - the professional flow.
 *
 * Offer surfaces on the token system, plus the helpers they use (progress geometry,
 * pill-tone mapping, currency formatting), kept as plain functions so they can be tested
 * deterministically.
 */

// ---- Progress geometry -------------------------------------------------------

/**
 * Server-timestamped countdown bar fraction: `(expiresAt-now)/(expiresAt-received)` clamped
 * to [0,1]. Returns null when either timestamp is missing or the window is empty
 * (no invented countdown).
 */
fun countdownFraction(
    receivedAtMs: Long?,
    expiresAtMs: Long?,
    nowMs: Long,
): Double? {
    if (receivedAtMs == null || expiresAtMs == null) return null
    // A negative window (expiry before receipt) is forced to zero so the next line returns null
    // instead of a negative fraction; this also prevents division by zero.
    val window = (expiresAtMs - receivedAtMs).coerceAtLeast(0L)
    if (window <= 0L) return null
    // Past expiry, remaining is 0. Example: received 0, expires 60000, now 15000 gives 45000/60000
    // = 0.75.
    val remaining = (expiresAtMs - nowMs).coerceAtLeast(0L)
    val fraction = remaining.toDouble() / window.toDouble()
    // If now is before receivedAtMs, the fraction exceeds 1, so it is clamped here.
    return fraction.coerceIn(0.0, 1.0)
}

/** Caps a swipe reveal at the server progress (`min(drag, maxTravel * progress)`). */
fun swipeRevealOffset(
    dragPx: Float,
    maxTravelPx: Float,
    serverProgress: Double,
): Float = minOf(dragPx, (maxTravelPx * serverProgress).toFloat())

// ---- Status pill mapping -----------------------------------------------------

/**
 * Maps the offer statuses to the server JobStatus the pill pulses for, or null when the
 * job is pre-accept (the pill is then non-pulsing ink).
 */
fun pulseStatusFor(status: OfferStatus): String? =
    when (status) {
        // Only Accepts maps to a pulse status; every other status gets a non-pulsing pill.
        OfferStatus.Accepts -> PulseStatusAwaitingProgress
        OfferStatus.Declined, OfferStatus.Expired, OfferStatus.Asks, OfferStatus.Waiting -> null
    }

/** Localized label for each offer status, from the common resource strings. */
internal fun OfferStatus.label(res: OfferResources): String =
    when (this) {
        OfferStatus.Accepts -> res.common.statusAccepts
        OfferStatus.Declined -> res.common.statusDeclined
        OfferStatus.Expired -> res.common.statusExpired
        OfferStatus.Asks -> res.common.statusAsks
        OfferStatus.Waiting -> res.common.statusWaiting
    }

// ---- Currency (localized es-MX) -----------------------------------------------

/** Localized es-MX formatted money: `$X.XX MXN`. Two decimals. */
fun formatMoney(amount: Double): String {
    // Rounds to whole cents before splitting, so 1234567.891 becomes 123456789 cents, giving whole
    // 1234567 and frac 89, formatted as "$1,234,567.89 MXN".
    val cents = kotlin.math.round(amount * 100).toLong()
    val sign = if (cents < 0L) "-" else ""
    val whole = Math.floorDiv(kotlin.math.abs(cents), 100L)
    val frac = Math.floorMod(kotlin.math.abs(cents), 100L)
    val digits = whole.toString()
    val grouped =
        digits.reversed().chunked(3).joinToString(",").reversed()
    // Single-digit cents need a leading zero: frac 5 gives ".05", not ".5".
    val fracPad = if (frac < 10) "0$frac" else "$frac"
    return "$sign$$grouped.$fracPad MXN"
}

// ---- Chat severity styling -----------------------------------------------------

/**
 * A chat "trust rule" row's leading accent color per severity, from the tone tokens
 * (ok = info, warn = warn, bad = bad)-the offer sheet's severity styling.
 */
fun ruleAccentColor(
    severity: RuleSeverity,
    tt: TikramTones,
): Color =
    when (severity) {
        RuleSeverity.Ok -> tt.info
        RuleSeverity.Warn -> tt.warn
        RuleSeverity.Bad -> tt.bad
    }

/** A chat safety-section divider mark color. */
fun safetyMarkColor(tt: TikramTones): Color = tt.low

// ---- Offer card ----------------------------------------------------------------

/**
 * An offer card: a status pill (tone and icon from the offer status) over the offer content.
 * A picked offer gets a honey ring around the card.
 */
@Composable
fun OfferCard(
    state: OfferCardState,
    modifier: Modifier = Modifier,
    onOpen: (() -> Unit)? = null,
    onAnswer: ((String) -> Unit)? = null,
    pickLabel: String,
    statusLabel: String,
    onRating: () -> Unit = {},
) {
    val colors = LocalTikramColors.current
    val statusKind =
        when (state.status) {
            OfferStatus.Accepts -> PillKind.Ok
            // Declined and Expired share the neutral tone and are told apart only by their icons.
            OfferStatus.Declined, OfferStatus.Expired -> PillKind.Neutral
            OfferStatus.Asks -> PillKind.Info
            OfferStatus.Waiting -> PillKind.Teal
        }
    val statusIcon =
        when (state.status) {
            OfferStatus.Accepts -> IconName.check
            OfferStatus.Declined -> IconName.close
            OfferStatus.Expired, OfferStatus.Waiting -> IconName.clock
            OfferStatus.Asks -> IconName.help
        }
    val ring =
        if (state.pick) {
            Modifier.border(2.dp, colors.honey, RoundedCornerShape(TikramShapes.large))
        } else {
            Modifier
        }
    TikramCard(
        modifier = modifier.then(ring),
        padding = 16.dp,
        spacing = 14.dp,
        onClick = onOpen,
    ) {
        offerCardContent(
            state = state,
            colors = colors,
            onAnswer = onAnswer,
            statusLabel = statusLabel,
            statusKind = statusKind,
            statusIcon = statusIcon,
            onRating = onRating,
            pickLabel = pickLabel,
        )
    }
}

/** The server status of an offer the pro has accepted, which then waits for progress. */
const val PulseStatusAwaitingProgress = "accepted"

/** How serious a chat trust rule is. */
enum class RuleSeverity { Ok, Warn, Bad }

/** The tone colours a chat row's severity is drawn in; [low] marks quiet dividers. */
class TikramTones(val info: Color, val warn: Color, val bad: Color, val low: Color)

/** The strings the offer surfaces read; [common] holds the offer status labels. */
class OfferResources(val common: Common) {
    class Common(
        val statusAccepts: String,
        val statusDeclined: String,
        val statusExpired: String,
        val statusAsks: String,
        val statusWaiting: String,
    )
}
