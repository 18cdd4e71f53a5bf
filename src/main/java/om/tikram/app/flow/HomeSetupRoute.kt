/*
 * Shows the home setup step of onboarding and connects each screen event to the shared FlowModel.
 * It derives a default home name and a household name from the current session, and keeps the home
 * fields and save status in the model rather than in local state. A saveable picker mode decides
 * which HomePinPicker view is open. When a pin is picked and the model returns a ticket, a
 * coroutine suggests the wilayat in the background.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.feature.onboarding.HomeSetupScreen
import om.tikram.app.feature.onboarding.HomeSetupUiState
import om.tikram.app.feature.onboarding.homeLabel
import om.tikram.app.feature.places.MapPin

@Composable
fun HomeSetupRoute(model: FlowModel, go: (String) -> Unit, back: (() -> Unit)?) {
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    PreloadOmanLocationCatalogs()
    // Only the application context is handed to the pin coroutine.
    val appContext = LocalContext.current.applicationContext
    // Coroutines launched in this scope are cancelled when the route leaves composition, which
    // stops any pending wilayat suggestion.
    val pinScope = rememberCoroutineScope()
    val person = verifiedCurrentName(session)

    val template = stringResource(R.string.ob10_default_name)
    // Keyed on the template so the formatter lambda keeps the same identity until the string
    // resource changes.
    val formatName = remember(template) { { name: String -> String.format(template, name) } }
    val prefill = homeLabel(
        typed = null,
        personName = person,
        template = formatName,
        fallback = stringResource(R.string.ob10_my_home)
    )
    // Uses the household string only when the name is non-null and not blank, so a name of "  "
    // falls back to prefill.
    val householdName = person
        ?.takeIf { it.isNotBlank() }
        ?.let { stringResource(R.string.ctx_household, it) }
        ?: prefill
    // Shared by onSave and onContinue, so both lead to the notifications route.
    val next = remember(go) { { go("ob-12-notifications") } }
    // Saved so an open picker survives configuration changes.
    val picking = rememberSaveable { mutableStateOf(MapPick.Closed) }

    // Both the displayed name and onSave use prefill when homeName is null, so an untouched field
    // saves the label that is shown.
    HomeSetupScreen(
        state = HomeSetupUiState(
            name = model.homeName ?: prefill,
            type = model.homeType,
            wilayat = model.homeWilayat,
            area = model.homeArea,
            town = model.homeTown,
            saving = model.homeSaving,
            error = model.homeError,
            pinSet = model.homePin != null
        ),
        onName = remember(model) {
            {
                model.homeName = it
                // Each edit to the name clears any earlier save error.
                model.homeError = null
            }
        },
        onType = remember(model) { { model.homeType = it } },
        onWilayat = remember(model) { model::editHomeWilayat },
        onArea = remember(model) { model::editHomeArea },
        onTown = remember(model) { model::editHomeTown },
        onSave = remember(model, prefill, householdName, next) {
            { model.saveHome(model.homeName ?: prefill, householdName, next) }
        },
        onContinue = next,
        onBack = back,
        onLocate = remember(picking) { { picking.value = MapPick.Locate } },
        onMap = remember(picking) { { picking.value = MapPick.Map } },
        onClearPin = remember(model) { { model.clearHomePin() } }
    )
    val pick = picking.value
    HomePinPicker(
        model,
        pick,
        close = remember(picking) { { picking.value = MapPick.Closed } },
        // A follow-up runs only when the model hands back a ticket for the chosen pin.
        onPicked = remember(model, pinScope, appContext) {
            { pin: MapPin ->
                model.chooseHomePinForSuggestion(pin)?.let { ticket ->
                    pinScope.launch { suggestHomeSetupWilayat(appContext, pin, model, ticket) }
                }
            }
        }
    )
}
