/*
 * Wraps the flow's navigation host in a process-scoped key and adapts FlowModel and navigation
 * callbacks for individual screen routes. Screen wrappers build remembered lambdas that decide
 * where back or forward actions lead, consulting the NavHostController's back stack at the moment
 * of the click. The context switcher overlay collects session and context flows from the backend,
 * derives the sheet state, and passes null for actions that are not available. Both the add-place
 * path and dismissal close the sheet by clearing switcherOpen on the model.
 */
package om.tikram.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.util.UUID
import om.tikram.app.feature.context.ContextSwitcherSheet
import om.tikram.app.feature.match.ProReviewsRoute
import om.tikram.app.flow.AiDeclinedRoute
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.PayRoute
import om.tikram.app.flow.activeHouseholdRole
import om.tikram.app.flow.addRole
import om.tikram.app.flow.assumeDemoPersonas
import om.tikram.app.flow.canAddPlaceFromAccountSwitcher
import om.tikram.app.flow.contextState
import om.tikram.app.flow.rememberOwnProfilePhoto
import om.tikram.app.flow.selectContext
import om.tikram.app.flow.reviewsBackToOffer
import om.tikram.app.flow.verifiedCurrentName

/** Identity of the running process. [MainFlowApp] wraps its content in `key(processToken)`;
 * only a new process creates a new token. */
private val processToken: String = UUID.randomUUID().toString()

/** Root composable: hosts [MainFlowNavHost] keyed by [processToken]. */
@Composable
fun MainFlowApp(model: FlowModel, language: String, onLanguage: (String) -> Unit) {
    // The token is computed once per process, so this key stays constant across every
    // recomposition.
    key(processToken) { MainFlowNavHost(model, language, onLanguage) }
}

/** Onboarding screen shown after the AI consent was declined. */
@Composable
internal fun AiDeclinedScreen(
    model: FlowModel,
    consentDone: () -> Unit,
    root: (String) -> Unit,
    nav: NavHostController,
    back: () -> Unit,
    scope: AnimatedContentScope,
    it: NavBackStackEntry
) {
    // Back is routed through onboardingBack built from the controller and the supplied back
    // action, not through back directly.
    AiDeclinedRoute(model, consentDone, root, onboardingBack(nav, back))
}

/** Pro reviews screen; going back returns to the offer it was opened from, if any. */
@Composable
internal fun ProReviewsScreen(
    model: FlowModel,
    back: () -> Unit,
    go: (String) -> Unit,
    nav: NavHostController,
    scope: AnimatedContentScope,
    it: NavBackStackEntry
) {
    // Keyed on nav, back and go, so the lambda is rebuilt only when one of them changes.
    val onBackFromReviews = remember(nav, back, go) {
        {
            // The previous entry's route is read when back is pressed, not during composition.
            val target = reviewsBackToOffer(nav.previousBackStackEntry?.destination?.route)
            if (target == null) {
                back()
            } else {
                // The reviews entry is popped before navigating to the offer target.
                nav.popBackStack()
                go(target)
            }
        }
    }
    // The route receives both the plain back action and the offer-aware one.
    ProReviewsRoute(model, back, go, onBackFromReviews)
}

/** Pay screen: tracks the add-card bounds, opens the invite screen and returns to the offers list. */
@Composable
internal fun PayScreen(
    model: FlowModel,
    back: () -> Unit,
    booked: () -> Unit,
    go: (String) -> Unit,
    nav: NavHostController,
    replace: (String) -> Unit,
    payAddCardBounds: MutableState<Rect?>
) {
    // Keyless remember: the lambda keeps writing to the MutableState passed in the first
    // composition.
    val onBoundsChanged =
        remember { { rect: Rect -> payAddCardBounds.value = rect } }
    val onInvite = remember(go) { { go("mt-invite") } }
    val onReplace = remember(nav, replace) {
        { if (!nav.popBackStack("mt-offers", inclusive = false)) replace("mt-offers") }
    }
    PayRoute(model, back, booked, onBoundsChanged, onInvite, onReplace)
}

/**
 * Pops when an earlier entry exists; otherwise calls home instead of popping the only entry.
 */
fun guardedNavHostBack(
    hasPreviousEntry: Boolean,
    popBackStack: () -> Unit,
    home: () -> Unit,
) {
    if (hasPreviousEntry) {
        popBackStack()
    } else {
        home()
    }
}

/** Closes the switcher, then opens the add-place screen. */
fun dispatchSwitcherAddPlace(close: () -> Unit, go: (String) -> Unit) {
    // The sheet is closed before navigation starts.
    close()
    go("rn-me-places-add")
}

/** Context switcher sheet overlay; dismissing it clears [FlowModel.switcherOpen]. */
@Composable
internal fun SwitcherOverlay(model: FlowModel, go: (String) -> Unit, root: (String) -> Unit) {
    val ownPhoto = rememberOwnProfilePhoto(model)
    // These flows are collected only while the lifecycle is at least STARTED.
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val contexts by model.backend.contexts.contexts.collectAsStateWithLifecycle()
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    // Decides whether onAddPlace below is a lambda or null.
    val canAddPlace = canAddPlaceFromAccountSwitcher(active?.kind, model.activeHouseholdRole())
    val state = contextState(model, contexts, active, verifiedCurrentName(session))
    val onSelectContext = remember(model, root) { { key: String -> model.selectContext(key, root) } }
    val onAddRole = remember(model, go) { { model.addRole(go) } }
    val onCloseSwitcher = remember(model) { { model.switcherOpen = false } }
    // Null unless devPersonas is set.
    val onDemoPersonas =
        if (model.devPersonas) remember(model) { { model.assumeDemoPersonas() } } else null
    // Closes the sheet the same way onCloseSwitcher does, then navigates to the add-place route.
    val onAddPlace = if (canAddPlace) remember(model, go) {
        { dispatchSwitcherAddPlace(close = { model.switcherOpen = false }, go = go) }
    } else null
    ContextSwitcherSheet(
        state = state,
        onSelect = onSelectContext,
        onAddRole = onAddRole,
        onDismiss = onCloseSwitcher,
        onDemoPersonas = onDemoPersonas,
        photo = ownPhoto,
        onAddPlace = onAddPlace,
    )
}
