/*
 * Manages place choice on the flow screen: deleting a selected place, accepting a pin confirmed in
 * the map picker, and showing the job-place sheet with its one-off map search. onPinConfirmed
 * ignores stale picker callbacks. It bumps the picker and pin generations, updates pin and
 * location state, then starts an asynchronous location suggestion. JobPlaceGate composes only when
 * showJobPlaceSheet allows it, and opens a MapPickerDialog while searching is set.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.feature.places.JobPlaceSheet
import om.tikram.app.feature.places.MapPickerDialog
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.places.showJobPlaceSheet
import om.tikram.app.voice.recorderRunning

/**
 * Deletes the place whose id is held in deletingId, and clears that id only in the model's
 * completion callback. It does nothing when no id is set or current places can't be edited.
 */
internal fun deletePlaceIfSelected(model: FlowModel, deletingId: MutableState<String?>) {
    val id = deletingId.value ?: return
    if (!canEditCurrentPlaces(model)) return
    model.deletePlace(id) { deletingId.value = null }
}

// True while the picker that produced a callback still matches the screen's current editor, scope and mode.
internal fun PlacePickerOpening.isCurrent(
    currentLocationScope: () -> PlacePinSuggestionScope,
    model: FlowModel,
    editingId: MutableState<String?>,
    pickerGeneration: MutableState<Long>,
    picking: MutableState<MapPick>,
): Boolean = canEditCurrentPlaces(model) && placePickerCallbackCurrent(
    scope,
    currentLocationScope(),
    editorId,
    editingId.value,
    generation,
    pickerGeneration.value,
    mode,
    picking.value,
)

internal fun onPinConfirmed(
    pickerStillCurrent: () -> Boolean,
    currentLocationScope: () -> PlacePinSuggestionScope,
    coroutineScope: CoroutineScope,
    pickerGeneration: MutableState<Long>,
    pickerOpening: MutableState<PlacePickerOpening>,
    pinGeneration: MutableState<Long>,
    locationFields: MutableState<PlaceLocationFields>,
    pin: MutableState<MapPin?>,
    editingId: MutableState<String?>,
    pinChanged: MutableState<Boolean>,
    picking: MutableState<MapPick>,
    mapContext: Context,
    model: FlowModel,
    confirmed: MapPin,
) {
    // A stale callback returns before any state changes, so the generations stay as they are.
    if (!pickerStillCurrent()) return
    // Bumping the generation and clearing the opening makes any later callback from this picker
    // fail isCurrent.
    pickerGeneration.value = pickerGeneration.value + 1
    pickerOpening.value = PlacePickerOpening.Empty
    pinGeneration.value = pinGeneration.value + 1
    // This reads the previous pin before pin.value is overwritten below, so the two steps must
    // stay in this order.
    locationFields.value = placeLocationAfterConfirmedPin(locationFields.value, pin.value, confirmed)
    // When an existing place is being edited, choosePlacesEditMapPin sets the pin, changed flag
    // and picker mode together. For a new place, the confirmed pin is taken as is and the picker
    // closes.
    if (editingId.value != null) {
        val editMapState = choosePlacesEditMapPin(
            PlacesEditMapState(pin.value, pinChanged.value, picking.value),
            confirmed,
        )
        pin.value = editMapState.pin
        pinChanged.value = editMapState.pinChanged
        picking.value = editMapState.picking
    } else {
        pin.value = confirmed
        picking.value = MapPick.Closed
    }
    // The ticket records the scope at confirmation, so a late suggestion can be checked against it.
    val ticket = PlacePinSuggestionTicket(confirmed, currentLocationScope())
    // currentLocationScope is passed as a function, so the scope can be read again when the
    // suggestion finishes.
    coroutineScope.launch { suggestPlaceLocation(mapContext, confirmed, ticket, currentLocationScope, model, pin, locationFields) }
}

@Composable
fun JobPlaceGate(model: FlowModel) {
    // Composes nothing unless showJobPlaceSheet allows it, given the place-choice flag, whether a
    // job place exists and whether the recorder is running.
    if (!showJobPlaceSheet(model.choosePlace, model.jobPlace != null, model.voice?.state?.recorderRunning() == true)) return
    // Saveable, so an open map picker survives configuration changes.
    val searching = rememberSaveable { mutableStateOf(false) }
    // Saved places are refreshed each time the gate enters composition.
    LaunchedEffect(Unit) { model.refreshPlaces() }
    JobPlaceSheet(
        homes = model.savedHomes,
        onSaved = remember(model) { { label: String -> model.chooseSavedPlace(label) } },
        onOnce = remember(searching) { { searching.value = true } },
        onSkip = remember(model) { { model.dismissPlaceChoice() } },
    )
    if (searching.value) {
        MapPickerDialog(
            start = null,
            locate = false,
            onPicked = remember(searching, model) { { pin: MapPin ->
                searching.value = false
                // A one-off place: coordinates only, without a name.
                model.chooseOncePlace(pin.lat, pin.lng, name = "", pendingGeocoder = null)
            } },
            onCancel = remember(searching) { { searching.value = false } },
            title = stringResource(R.string.pl_once_title),
            note = stringResource(R.string.pl_once_sub),
        )
    }
}
