/*
 * Two composable routes bind onboarding screens to a shared FlowModel and navigate by passing
 * string route ids to go. SetupStyleRoute prepares the setup style once, then forwards model state
 * and handlers to its screen, reaching "ob-10-home" after either saving or keeping defaults.
 * WhoListedRoute builds its screen state from model fields plus the session's verified name,
 * invalidates the listing attempt whenever it leaves composition or the user backs out, and moves
 * to the licence step after saving.
 */
package om.tikram.app.flow

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.feature.onboarding.ListingKind
import om.tikram.app.feature.onboarding.SetupStyleScreen
import om.tikram.app.feature.onboarding.WhoListedScreen
import om.tikram.app.feature.onboarding.WhoListedUiState

@Composable
fun SetupStyleRoute(
    model: FlowModel,
    go: (String) -> Unit,
    back: (() -> Unit)?,
) {
    // Keyed on Unit, so preparation runs once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        model.prepareSetupStyle()
    }
    // Shared by both save paths, so continuing and keeping defaults end at the same route.
    val next = { go("ob-10-home") }
    SetupStyleScreen(
        style = model.setupStyle,
        ready = model.setupStyleReady,
        saving = model.setupStyleSaving,
        error = model.setupStyleError,
        onChange = model::editSetupStyle,
        onContinue = { model.saveSetupStyle(next) },
        onKeepDefaults = { model.keepSetupDefaults(next) },
        onBack = back,
    )
}

@Composable
fun WhoListedRoute(
    model: FlowModel,
    go: (String) -> Unit,
    back: (() -> Unit)?,
) {
    // Keyed on model, so a new model instance also triggers invalidation of the old attempt.
    DisposableEffect(model) {
        onDispose {
            model.invalidateListingAttempt()
        }
    }
    // Null when back is null, which disables the BackHandler and gives the screen no back action;
    // otherwise invalidation happens before navigating away.
    val exitListing = back?.let {
        {
            model.invalidateListingAttempt()
            it()
        }
    }
    BackHandler(enabled = exitListing != null) {
        exitListing?.invoke()
    }
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    // Prefill uses the verified name held by the current session.
    val prefillName = verifiedCurrentName(session).orEmpty()
    // A stored trade wins; with none, an Omani listing gets the verified name and any other kind
    // gets an empty string.
    val prefillTrade = model.listingTrade
        ?: prefillName.takeIf { model.listingKind == ListingKind.Omani }.orEmpty()
    WhoListedScreen(
        state = WhoListedUiState(
            kind = model.listingKind,
            tradeName = prefillTrade,
            cr = model.listingCr,
            saving = model.listingSaving,
            error = model.listingError,
        ),
        onKindChange = {
            model.listingKind = it
            // Clear any verification error left from the previous choice.
            model.listingError = null
        },
        onTradeChange = {
            model.listingTrade = it
            model.listingError = null
        },
        onCommercialRegistrationChange = {
            model.listingCr = it
            model.listingError = null
        },
        onContinue = {
            model.saveListing(prefillName) {
                // Reset the licence trades before moving on to the licence step.
                model.setLicenceRequiredTrades(emptySet())
                go("ob-14-licence")
            }
        },
        onBack = exitListing,
    )
}
