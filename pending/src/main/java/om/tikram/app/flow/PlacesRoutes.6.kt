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

private fun deletePlaceIfSelected(model: FlowModel, deletingId: MutableState<String?>) {
    // Nothing happens when no place is marked for deletion or places cannot be edited.
    val id = currentDeletingId(deletingId) ?: return
    if (!canEditCurrentPlaces(model)) return
    // deletingId is cleared only from deletePlace's callback, so it stays set until that callback
    // runs.
    model.deletePlace(id) { setDeletingId(deletingId, null) }
}

// True while the picker that produced a callback still matches the screen's current editor, scope and mode.
private fun PlacePickerOpening.isCurrent(
    currentLocationScope: () -> PlacePinSuggestionScope,
    model: FlowModel,
    editingId: MutableState<String?>,
    pickerGeneration: MutableState<Long>,
    picking: MutableState<MapPick>,
): Boolean = canEditCurrentPlaces(model) && placePickerCallbackCurrent(
    scope,
    currentLocationScope(),
    editorId,
    currentEditingId(editingId),
    generation,
    currentPickerGeneration(pickerGeneration),
    mode,
    currentPicking(picking),
)

private fun onPinConfirmed(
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
    // Ignore a confirm from a picker whose editor, scope, mode or generation no longer matches the
    // screen.
    if (!pickerStillCurrent()) return
    // Bumping the generation makes any later callback from this same picker opening fail its
    // currency check, so a second confirm is dropped.
    setPickerGeneration(pickerGeneration, currentPickerGeneration(pickerGeneration) + 1)
    setPickerOpening(pickerOpening, PlacePickerOpening.empty)
    // The pin generation advances on every accepted confirm, before the pin itself changes.
    setPinGeneration(pinGeneration, currentPinGeneration(pinGeneration) + 1)
    setLocationFields(locationFields, placeLocationAfterConfirmedPin(currentLocationFields(locationFields), currentPin(pin), confirmed))
    // An existing place lets choosePlacesEditMapPin decide the pin, changed flag and picker state;
    // a new place takes the confirmed pin and closes the picker.
    if (currentEditingId(editingId) != null) {
        val editMapState = choosePlacesEditMapPin(
            PlacesEditMapState(currentPin(pin), currentPinChanged(pinChanged), currentPicking(picking)),
            confirmed,
        )
        setPin(pin, editMapState.pin)
        setPinChanged(pinChanged, editMapState.pinChanged)
        setPicking(picking, editMapState.picking)
    } else {
        setPin(pin, confirmed)
        setPicking(picking, MapPick.Closed)
    }
    // The ticket records the scope at confirmation, so a late suggestion can be checked against it.
    val ticket = PlacePinSuggestionTicket(confirmed, currentLocationScope())
    coroutineScope.launch { confirmPinSuggestion(mapContext, confirmed, ticket, currentLocationScope, model, pin, locationFields) }
}

@Composable
fun JobPlaceGate(model: FlowModel) {
    // When showJobPlaceSheet returns false, nothing is composed and the picker state is not
    // created.
    if (!showJobPlaceSheet(model.choosePlace, model.jobPlace != null, recorderRunning(model.voice?.state))) return
    // Saveable, so an open map picker survives configuration changes.
    val searching = rememberSaveable { mutableStateOf(false) }
    // Keyed on Unit, so places refresh once each time the gate enters composition.
    LaunchedEffect(Unit) { model.refreshPlaces() }
    JobPlaceSheet(
        savedHomes = model.savedHomes,
        onChooseSaved = remember(model) { { label: String -> model.chooseSavedPlace(label) } },
        onSearch = remember(searching) { { searching.value = true } },
        onDismiss = remember(model) { { model.dismissPlaceChoice() } },
    )
    if (searching.value) {
        MapPickerDialog(
            pendingGeocoder = null,
            geocoderAvailable = false,
            onConfirm = remember(searching, model) { { pin ->
                searching.value = false
                // A one-off place: coordinates only, without a name.
                model.chooseOncePlace(pin.lat, pin.lng, name = "", pendingGeocoder = null)
            } },
            onDismiss = remember(searching) { { searching.value = false } },
            title = stringResource(R.string.pl_once_title),
            sub = stringResource(R.string.pl_once_sub),
        )
    }
}
