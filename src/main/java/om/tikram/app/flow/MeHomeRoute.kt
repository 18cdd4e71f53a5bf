/*
 * Fetches the user's home into a local load state through an effect keyed on an attempt counter,
 * and renders the form only once that load succeeds. The editor's field values live on the shared
 * flow model. The form reads them through a UI state snapshot and writes them back through the
 * model's setters and edit methods. A saveable pick state decides which map picker, if any, is
 * open.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.R
import om.tikram.app.data.repo.Remote
import om.tikram.app.feature.onboarding.HomeSetupScreen
import om.tikram.app.feature.onboarding.HomeSetupUiState
import om.tikram.app.feature.onboarding.homeLabel
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.roles.MeHomeLoad
import om.tikram.app.feature.roles.isUnsetHomePhrase
import om.tikram.app.feature.roles.loadMeHome

/**
 * Editing your own home: loads it (with a retry on failure), seeds the editor from it, then shows the
 * home setup form together with the pin picker.
 */
@Composable
fun MeHomeRoute(model: FlowModel, back: () -> Unit) {
    PreloadOmanLocationCatalogs()
    val appContext = LocalContext.current.applicationContext
    val pinScope = rememberCoroutineScope()
    var load by remember { mutableStateOf<MeHomeLoad>(MeHomeLoad.Loading) }
    var attempt by remember { mutableStateOf(0) }
    // Bumping `attempt` reruns the load.
    LaunchedEffect(attempt) {
        // Resetting to Loading first makes a retry show the loading screen again instead of the
        // previous failure.
        load = MeHomeLoad.Loading
        val result = loadMeHome { model.fetchMeHome() }
        // The editor is seeded before load becomes Loaded, so the first form frame already reads
        // the fetched values from the model.
        if (result is MeHomeLoad.Loaded) seedHomeEditor(model, result.home)
        load = result
    }
    when (val state = load) {
        MeHomeLoad.Loading -> {
            StatusScreen(Remote.Loading, null, back = back)
            // Returning early keeps the session collection and the form out of composition until a
            // home has loaded.
            return
        }
        is MeHomeLoad.Failed -> {
            // The retry callback increments attempt, which restarts the keyed effect above.
            StatusScreen(Remote.Failed(state.error, null), { attempt++ }, back = back)
            return
        }
        is MeHomeLoad.Loaded -> Unit
    }
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val person = verifiedCurrentName(session)
    val template = stringResource(R.string.ob10_default_name)
    val named = homeLabel(
        null, person,
        remember(template) { { it: String -> template.format(it) } },
        stringResource(R.string.ob10_my_home),
    )
    // When the derived label counts as an unset-home phrase, the plain my-home string replaces it.
    val prefill = if (isUnsetHomePhrase(named)) stringResource(R.string.ob10_my_home) else named
    // With no verified name, the household name falls back to the same prefill as the home name.
    val householdName = if (person.isNullOrBlank()) prefill else stringResource(R.string.ctx_household, person)
    var picking by rememberSaveable { mutableStateOf<MapPick>(MapPick.Closed) }
    // Until the user types a name, the prefill is shown; the pin flag records only whether a pin
    // is set.
    val uiState = HomeSetupUiState(
        model.homeName ?: prefill, model.homeType, model.homeWilayat, model.homeArea,
        model.homeSaving, model.homeError, model.homePin != null, false, model.homeTown,
    )
    HomeSetupScreen(
        uiState,
        { model.homeName = it; model.homeError = null },
        { model.homeType = it },
        model::editHomeWilayat,
        model::editHomeArea,
        { model.saveHome(model.homeName ?: prefill, householdName, back) },
        back,
        back,
        { picking = MapPick.Locate },
        { picking = MapPick.Map },
        null,
        onTown = model::editHomeTown,
    )
    // Closing the picker resets the pick state. A chosen pin goes to the model together with this
    // route's coroutine scope and the application context.
    HomePinPicker(model, picking, { picking = MapPick.Closed }) { pin: MapPin ->
        model.pickHomePin(pin, pinScope, appContext)
    }
}
