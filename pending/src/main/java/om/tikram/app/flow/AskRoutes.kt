/*
 * Chooses how a recommendation renders from whichever fragments are present, checking them in a
 * fixed priority order. It also holds shared state: an optional observer callback passed through
 * Compose, and a synchronized string set.
 */
package om.tikram.app.flow

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import java.util.Collections
import java.util.HashSet

const val CONFIRM_CARD_CODE = "QC.GENERIC.CONFIRM"

/** Decides how one recommendation renders from the client's allowlist (fail-closed). */
internal fun renderModeFor(
    fragment: Fragment?,
    attributeFragment: Fragment?,
    quickCheckFragment: Fragment?,
    onWaitlistFragment: Fragment?,
): RenderMode = when {
    // A present primary fragment decides the mode whatever the other fragments are, and high
    // confidence wins even when the cause matches the model pattern.
    fragment != null && fragment.confidence == Confidence.High -> RenderMode.CardOnly
    fragment != null && fragment.cause.matches(LLM_CAUSE) -> RenderMode.TaggedVerbatim
    fragment != null -> RenderMode.CardPlusLine
    attributeFragment != null -> RenderMode.AttributeSuppressed
    // When both a waitlist and a quick-check fragment exist, OnWaitlist wins.
    onWaitlistFragment != null -> RenderMode.OnWaitlist
    quickCheckFragment != null -> RenderMode.QuickCheckOffer
    else -> RenderMode.Suppressed
}

/**
 * Defaults to null, so observations are dropped unless a caller provides a callback.
 */
val LocalAskRouteObservation: ProvidableCompositionLocal<((AskRouteObservation) -> Unit)?> =
    compositionLocalOf<((AskRouteObservation) -> Unit)?> { null }

private val safetyOpened: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

/**
 * Matches causes like "llm.medium.12", but not "llm.medium" or "llm.medium.12x".
 */
private val LLM_CAUSE = Regex("^llm\\.(high|medium|low)\\.\\d+$")

/** Fixed pin positions as fractions of map width/height. */
private val PIN_SPOTS = listOf(0.41f to 0.50f, 0.77f to 0.70f, 0.63f to 0.90f, 0.30f to 0.30f)
