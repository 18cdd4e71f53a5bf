/*
 * These handlers work on Compose state holders passed in by the caller: they change those holders
 * and call FlowModel to store places. Two counters, one for the editor and one for the picker, go
 * up whenever a new editor session or picker opening starts. Async save callbacks compare the
 * editing id and generation they captured against the live state, so a late result cannot reset a
 * form the user has since left. Saving first checks the wilayat, then either creates a place or,
 * for an edit, works out a public pin choice that may stop the save with an error.
 * startEditingHome sets the editing id, original wilayat and public pin scope that an edit save
 * later reads.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.MutableState
import om.tikram.app.R
import om.tikram.app.feature.places.BusinessPlaceSubtype
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.places.PlaceWilayatOption
import om.tikram.app.feature.places.PublicPinDraft
import om.tikram.app.feature.places.PublicPinEditorProjection
import om.tikram.app.feature.places.PublicPinEditorScope
import om.tikram.app.feature.places.PublicPinSaveChoice
import om.tikram.app.feature.places.ResidentialPlaceType
import om.tikram.app.feature.places.SavedPlaceKind
import om.tikram.app.feature.places.businessPlaceSubtypeFromWire
import om.tikram.app.feature.places.canonicalPlaceWilayatCode
import om.tikram.app.feature.places.capturePublicPinEditorScope
import om.tikram.app.feature.places.placeWilayatPatchValue
import om.tikram.app.feature.places.publicPinEditorCallbackCurrent
import om.tikram.app.feature.places.publicPinPatchChoice
import om.tikram.app.feature.places.residentialPlaceTypeFromWire
import om.tikram.app.feature.places.savedPlaceKindFromWire
import om.tikram.app.feature.places.selectedPlaceWilayatIsValid

// Handlers for wilayat choice, picker opening, saving or editing a place, and loading a
// saved home into the editor.
internal fun wilayatChosen(wilayat: String, changeWilayat: (String) -> Unit, wilayatRequiredError: MutableState<Boolean>, allWilayats: MutableState<List<PlaceWilayatOption>>, wilayatOtherSelected: MutableState<Boolean>, value: String) {
        // Any selection, "other" included, clears the required-wilayat error shown after a failed
        // save.
        wilayatRequiredError.value = false
        if (value == "other") {
            // Picking "other" clears a known wilayat so the user can type their own.
            if (canonicalPlaceWilayatCode(allWilayats.value, wilayat) != null) {
                changeWilayat("")
            }
            wilayatOtherSelected.value = true
        } else {
            // A concrete option turns the free-text mode off and stores the option value as the
            // wilayat.
            wilayatOtherSelected.value = false
            changeWilayat(value)
        }
}

/**
 * Bumping the editor generation before going back makes any save callback still in flight fail its
 * currency check, so it cannot reset the form afterwards.
 */
private fun backAfterEditorReset(back: () -> Unit, editorGeneration: MutableState<Long>) {
        editorGeneration.value = editorGeneration.value + 1L
        back()
}

internal fun openLocatePicker(editorAndScopeStillCurrent: () -> Boolean, currentLocationScope: () -> PlacePinSuggestionScope, model: FlowModel, pickerGeneration: MutableState<Long>, editingIdState: MutableState<String?>, pickerOpeningState: MutableState<PlacePickerOpening>, pickingState: MutableState<MapPick>) {
            // Nothing opens if places cannot be edited or the editor or its location scope has
            // gone stale since this handler was created.
            if (!canEditCurrentPlaces(model) || !editorAndScopeStillCurrent()) {
                return
            }
            // Each opening gets a generation value that no earlier opening had, stored alongside
            // the scope and editor id it was opened for.
            pickerGeneration.value = pickerGeneration.value + 1L
            pickerOpeningState.value = PlacePickerOpening(
                scope = currentLocationScope(),
                editorId = editingIdState.value,
                generation = pickerGeneration.value,
                mode = MapPick.Locate
            )
            pickingState.value = MapPick.Locate
}

internal fun openMapPicker(editorAndScopeStillCurrent: () -> Boolean, currentLocationScope: () -> PlacePinSuggestionScope, model: FlowModel, pickerGeneration: MutableState<Long>, editingIdState: MutableState<String?>, pickerOpeningState: MutableState<PlacePickerOpening>, pickingState: MutableState<MapPick>) {
            // This is the same guard and bookkeeping as openLocatePicker; only the mode differs.
            if (!canEditCurrentPlaces(model) || !editorAndScopeStillCurrent()) {
                return
            }
            pickerGeneration.value = pickerGeneration.value + 1L
            pickerOpeningState.value = PlacePickerOpening(
                scope = currentLocationScope(),
                editorId = editingIdState.value,
                generation = pickerGeneration.value,
                mode = MapPick.Map
            )
            pickingState.value = MapPick.Map
}

internal fun savePlaceIfCurrent(editingId: String?, editorGeneration: Long, wilayat: String, model: FlowModel, area: String?, mapContext: Context, editingIdState: MutableState<String?>, editorGenerationState: MutableState<Long>, allWilayats: MutableState<List<PlaceWilayatOption>>, originalWilayat: MutableState<String?>, wilayatRequiredError: MutableState<Boolean>, name: MutableState<String>, addressLine: MutableState<String>, buildingNo: MutableState<String>, flatNo: MutableState<String>, landmark: MutableState<String>, pin: MutableState<MapPin?>, makeDefault: MutableState<Boolean>, kind: MutableState<SavedPlaceKind>, homeType: MutableState<ResidentialPlaceType>, businessName: MutableState<String>, businessSubtype: MutableState<BusinessPlaceSubtype?>, resetForm: () -> Unit, publicPinBaselineState: MutableState<PublicPinEditorProjection?>, pinChanged: MutableState<Boolean>, publicPinDraft: MutableState<PublicPinDraft?>, publicPinChanged: MutableState<Boolean>, publicPinReset: MutableState<Boolean>, publicPinError: MutableState<String?>, publicPinEditorScope: MutableState<PublicPinEditorScope?>) {
        // The editingId and editorGeneration captured with this handler are compared with the live
        // state, so a save fired from an editor the user has since reset or switched does nothing.
        if (!canEditCurrentPlaces(model) || !publicPinEditorCallbackCurrent(
                editingId,
                editorGeneration,
                editingIdState.value,
                editorGenerationState.value
            )
        ) return
        val savingPlaceId = editingId
        // The original wilayat is passed only when editing; for a new place it is null, so the
        // allowance for an unchanged original value never applies.
        val originalWilayatSelection = savingPlaceId?.let { originalWilayat.value }
        if (!selectedPlaceWilayatIsValid(
                options = allWilayats.value,
                value = wilayat,
                originalForUnchangedEdit = originalWilayatSelection
            )
        ) {
            // A wilayat that fails the check only raises the error flag, and nothing is sent to
            // the model.
            wilayatRequiredError.value = true
            return
        }
        // A null editing id means the form is adding a new place, which has no public pin to
        // reconcile.
        if (savingPlaceId == null) {
            model.savePlaceAs(
                name = name.value,
                area = area,
                addressLine = addressLine.value,
                buildingNo = buildingNo.value,
                flatNo = flatNo.value,
                landmark = landmark.value,
                pin = pin.value,
                makeDefault = makeDefault.value,
                kind = kind.value.wireValue,
                type = homeType.value.wireValue,
                businessName = businessName.value,
                businessType = businessSubtype.value?.wireValue,
                wilayatPatch = placeWilayatPatchValue(allWilayats.value, wilayat, originalWilayat.value)
            ) { ok -> onSavedAsNew(editingId, editorGeneration, resetForm, editingIdState, editorGenerationState, ok) }
            return
        }
        val baseline = publicPinBaselineState.value
        // The public pin outcome is worked out from the baseline projection, the current pin,
        // whether the pin moved, and the public draft, change and reset flags.
        val publicChoice = publicPinPatchChoice(
            baseline,
            pin.value,
            pinChanged.value,
            publicPinDraft.value,
            publicPinChanged.value,
            publicPinReset.value
        )
        when (publicChoice) {
            is PublicPinSaveChoice.Unavailable -> {
                // An Unavailable choice stops the whole save, private fields included, and shows
                // the changed-pin message.
                publicPinError.value = mapContext.getString(R.string.pl_public_pin_changed)
                return
            }
            is PublicPinSaveChoice.TooFar -> {
                // TooFar also stops the save, putting the allowed maximum and the actual distance,
                // in that order, into the message.
                publicPinError.value = mapContext.getString(
                    R.string.pl_public_pin_too_far,
                    publicChoice.maxM,
                    publicChoice.distanceM,
                )
                return
            }
            else -> Unit
        }
        // The public display counts as changed when the user drafted a new public pin or asked for
        // a reset.
        val publicDisplayChanged = publicPinChanged.value || publicPinReset.value
        val privateResult: (Boolean) -> Unit = { ok ->
                onEditSaved(editingId, editorGeneration, resetForm, editingIdState, editorGenerationState, ok)
        }
        val shouldConfirmPublicReset = publicDisplayChanged
        // When the public display is untouched, both the choice and the expected baseline go to
        // the model as null. For example, with both public flags false, even a valid choice is
        // dropped, so the edit carries no public pin instruction.
        val normalizedPublicChoice = publicChoice.takeIf { shouldConfirmPublicReset }
        val expectedPublicDisplay = baseline.takeIf { shouldConfirmPublicReset }
        val publicScope = publicPinEditorScope.value
        val uploadPrivateFirst = true
        // Unlike the check at the top, this lambda reads the live editing id and generation each
        // time the model calls it, so it can detect a session that ended mid-save.
        val stillCurrent = {
                isPublicPinEditorCurrent(editingId, editorGeneration, editingIdState, editorGenerationState)
        }
        // The wilayat patch is computed the same way as for a new place, from the options, the
        // current value and the stored original.
        model.editPlaceAs(
            placeId = savingPlaceId,
            name = name.value,
            area = area,
            addressLine = addressLine.value,
            buildingNo = buildingNo.value,
            flatNo = flatNo.value,
            landmark = landmark.value,
            pin = pin.value,
            didMovePin = pinChanged.value,
            kind = kind.value.wireValue,
            type = homeType.value.wireValue,
            businessName = businessName.value,
            businessType = businessSubtype.value?.wireValue,
            publicPinChoice = normalizedPublicChoice,
            expectedPublicDisplay = expectedPublicDisplay,
            expectedPublicScope = publicScope,
            uploadPrivateFirst = uploadPrivateFirst,
            editorStillCurrent = stillCurrent,
            wilayatPatch = placeWilayatPatchValue(allWilayats.value, wilayat, originalWilayat.value),
            callback = privateResult,
        )
}

private fun onSavedAsNew(editingId: String?, editorGeneration: Long, resetForm: () -> Unit, editingIdState: MutableState<String?>, editorGenerationState: MutableState<Long>, ok: Boolean) {
            // The form is reset only on success and only if the same editor session is still open;
            // a failure leaves the fields filled so the user can retry.
            if (ok && publicPinEditorCallbackCurrent(
                    editingId,
                    editorGeneration,
                    editingIdState.value,
                    editorGenerationState.value
                )
            ) {
                resetForm()
            }
}

private fun isPublicPinEditorCurrent(editingId: String?, editorGeneration: Long, editingIdState: MutableState<String?>, editorGenerationState: MutableState<Long>): Boolean {
                // This compares the captured editing id and generation with the live state values
                // at the moment it is called.
                return publicPinEditorCallbackCurrent(
                    editingId,
                    editorGeneration,
                    editingIdState.value,
                    editorGenerationState.value
                )
}

private fun onEditSaved(editingId: String?, editorGeneration: Long, resetForm: () -> Unit, editingIdState: MutableState<String?>, editorGenerationState: MutableState<Long>, ok: Boolean) {
            // Same rule as for a new place: reset only after a successful save in the editor
            // session that started it.
            if (ok && publicPinEditorCallbackCurrent(
                    editingId,
                    editorGeneration,
                    editingIdState.value,
                    editorGenerationState.value
                )
            ) {
                resetForm()
            }
}

internal fun startEditingHome(model: FlowModel, currentLocationScope: () -> PlacePinSuggestionScope, editorGenerationState: MutableState<Long>, pickerGenerationState: MutableState<Long>, pickerOpeningState: MutableState<PlacePickerOpening>, pickingState: MutableState<MapPick>, publicProjectionRequestState: MutableState<Int>, addingState: MutableState<Boolean>, editingIdState: MutableState<String?>, nameState: MutableState<String>, kindState: MutableState<SavedPlaceKind>, homeTypeState: MutableState<ResidentialPlaceType>, businessNameState: MutableState<String>, businessSubtypeState: MutableState<BusinessPlaceSubtype?>, allWilayats: MutableState<List<PlaceWilayatOption>>, locationFields: MutableState<PlaceLocationFields>, wilayatOtherSelected: MutableState<Boolean>, wilayatRequiredError: MutableState<Boolean>, originalWilayat: MutableState<String?>, locationDraftGeneration: MutableState<Long>, addressState: MutableState<String>, buildingState: MutableState<String>, flatState: MutableState<String>, accessState: MutableState<String>, pin: MutableState<MapPin?>, pinChanged: MutableState<Boolean>, publicPinEditorScope: MutableState<PublicPinEditorScope?>, publicPinBaseline: MutableState<PublicPinEditorProjection?>, publicPinDraft: MutableState<PublicPinDraft?>, publicPinChanged: MutableState<Boolean>, publicPinReset: MutableState<Boolean>, publicPinError: MutableState<String?>, id: String) {
        // Unknown ids and a model that cannot edit places leave every state holder untouched.
        if (!canEditCurrentPlaces(model)) return
        val home = model.savedHomes.firstOrNull { it.id == id } ?: return
        model.placesPublicPinError = null
        // Raising both generations makes pending save callbacks and picker openings from the
        // previous session stale before any field is replaced.
        editorGenerationState.value = editorGenerationState.value + 1L
        pickerGenerationState.value = pickerGenerationState.value + 1L
        // The picker is closed and its opening emptied first, so no opening built for the previous
        // place stays active while the new one loads.
        pickerOpeningState.value = PlacePickerOpening.Empty
        pickingState.value = MapPick.Closed
        // The projection request counter is raised here and again at the end, after the new scope
        // and cleared public pin state are in place.
        publicProjectionRequestState.value = publicProjectionRequestState.value + 1
        addingState.value = false
        editingIdState.value = id
        nameState.value = home.label.orEmpty()
        kindState.value = savedPlaceKindFromWire(home.kind, home.type)
        homeTypeState.value = residentialPlaceTypeFromWire(home.type)
        businessNameState.value = home.businessName.orEmpty()
        businessSubtypeState.value = businessPlaceSubtypeFromWire(home.businessType)
        // A saved wilayat that matches an option is shown as its canonical code; one that does not
        // is kept as raw text.
        val matchedWilayat = canonicalPlaceWilayatCode(allWilayats.value, home.wilayat)
        locationFields.value = PlaceLocationFields(
            wilayat = matchedWilayat ?: home.wilayat,
            area = home.area.orEmpty()
        )
        // Free-text mode is on only for a non-blank saved wilayat with no matching option: a blank
        // value gives false, an unmatched name gives true.
        wilayatOtherSelected.value =
            !home.wilayat.isNullOrBlank() && canonicalPlaceWilayatCode(allWilayats.value, home.wilayat) == null
        wilayatRequiredError.value = false
        // The raw saved value, not the canonical code, is kept as the original that the save check
        // and the wilayat patch compare against.
        originalWilayat.value = home.wilayat
        locationDraftGeneration.value = locationDraftGeneration.value + 1L
        addressState.value = home.addressLine.orEmpty()
        buildingState.value = home.buildingNo.orEmpty()
        flatState.value = home.flatNo.orEmpty()
        accessState.value = home.landmark.orEmpty()
        // beginPlacesEdit supplies the starting pin, the pin-moved flag and the picker mode, which
        // the new picker opening below reuses.
        val editState = beginPlacesEdit(home)
        pin.value = editState.pin
        pinChanged.value = editState.pinChanged
        pickingState.value = editState.picking
        // The opening uses the picker generation raised above and the editing id just set, so it
        // belongs to this session only.
        pickerOpeningState.value = editingIdState.value.let { editId ->
            PlacePickerOpening(
                scope = currentLocationScope(),
                editorId = editId,
                generation = pickerGenerationState.value,
                mode = pickingState.value
            )
        }
        // The session and active context are read now, and the scope built from them is later sent
        // with an edit as the expected public scope.
        val session = model.backend.session.state.value
        val activeContext = model.backend.contexts.active.value
        publicPinEditorScope.value = capturePublicPinEditorScope(
            signedIn = session.signedIn,
            userId = session.userId,
            verifiedUserId = session.verifiedUserId,
            authGeneration = session.authGeneration,
            contextKey = activeContext?.key,
            selectionVersion = model.backend.contexts.selectionVersion,
            householdId = activeContext?.householdId,
            homeId = id,
        )
        // All public pin state from the previous place is cleared, and the baseline starts as
        // null.
        publicPinBaseline.value = null
        publicPinDraft.value = null
        publicPinChanged.value = false
        publicPinReset.value = false
        publicPinError.value = null
        model.placesPublicPinError = null
        publicProjectionRequestState.value = publicProjectionRequestState.value + 1
}
