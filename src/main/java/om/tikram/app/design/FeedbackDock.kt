package om.tikram.app.design

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry

/**
 * Must equal the literal the slot tags Footer kinds with, or tests lose the slot.
 */
const val FooterFeedbackDockTag = "feedback-dock-footer-strip"

/**
 * Must equal the literal the slot tags HomeInline kinds with.
 */
const val HomeFeedbackDockTag = "feedback-dock-home-inline"

/**
 * Provider for the live [FeedbackDockRegistry]. [FeedbackDockSlot] registers its
 * anchor with it. Null when no registry is provided in the current composition tree.
 */
val LocalFeedbackDockRegistry =
    androidx.compose.runtime.compositionLocalOf<FeedbackDockRegistry?> { null }

/**
 * Fallback entry id used when the current lifecycle owner is not a
 * [NavBackStackEntry].
 */
val LocalFeedbackDockEntryId =
    androidx.compose.runtime.compositionLocalOf<String?> { null }

/**
 * Optional override for the gesture insets used by the dock. Null when not provided.
 */
val LocalFeedbackDockGestureInsetsOverride =
    androidx.compose.runtime.compositionLocalOf<PaddingValues?> { null }

/**
 * Returns the entry id for the current composition.
 *
 * Uses the id of the [NavBackStackEntry] supplied as [LocalLifecycleOwner] when there
 * is one; otherwise falls back to [LocalFeedbackDockEntryId], then to the registry's
 * default entry id, then to `"unscoped"`.
 */
@Composable
fun currentFeedbackDockEntryId(registry: FeedbackDockRegistry?): String {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Any other lifecycle owner casts to null, which moves lookup to the fallbacks.
    val route = lifecycleOwner as? NavBackStackEntry

    return route?.id
        ?: LocalFeedbackDockEntryId.current
        ?: registry?.defaultEntryId
        ?: "unscoped"
}

/**
 * Anchor marker for the dock's resting position.
 *
 * Drop this into a screen layout where you want the dock to *be*. The slot renders
 * only an empty box; it reports its bounds back to the registry so the dock follows
 * the layout.
 *
 * Multiple slots can be present in the same composition; the registry picks the one
 * with the highest token.
 */
@Composable
fun FeedbackDockSlot(
    modifier: Modifier,
    kind: FeedbackDockKind,
) {
    // With no registry, not even the empty box is laid out, so modifier is unused.
    val registry = LocalFeedbackDockRegistry.current ?: return
    if (!registry.enabled) return

    val entryId = currentFeedbackDockEntryId(registry)
    // Token identifies this slot for its lifetime; it is kept across recompositions.
    val token = remember(registry, kind) { FeedbackDockRegistry.newToken() }

    // Test tag identifying which kind of slot this is.
    val tag =
        when (kind) {
            FeedbackDockKind.HomeInline -> "feedback-dock-home-inline"
            FeedbackDockKind.Footer -> "feedback-dock-footer-strip"
        }

    // If the entry id changes, the old key is detached first; the new key starts without bounds
    // until the next placement.
    DisposableEffect(registry, entryId, token, kind) {
        registry.attach(entryId, token, kind)
        onDispose { registry.detach(entryId, token) }
    }

    val markedModifier = modifier.testTag(tag)

    // Placement fires on every layout pass; the registry ignores bounds for unknown or unchanged
    // keys.
    androidx.compose.foundation.layout.Box(
        modifier =
            markedModifier.onGloballyPositioned { coords ->
                registry.update(entryId, token, coords.boundsInRoot())
            },
    )
}
