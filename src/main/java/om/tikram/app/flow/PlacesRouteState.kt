/*
 * Decides whether the saved-places screen may be edited, and keeps the route's editor state in
 * Compose MutableState holders reached through thin read/write properties. canEditCurrentPlaces
 * takes the active context, the session and the listed contexts from the backend. It derives a
 * verified flag and a role from them and hands both to placesUiEditable for the final answer.
 * syncObservedLanguage turns a change of model.language into a bump of a generation counter.
 * isPublicPinEditorCurrent checks a callback against the editing id, editor generation and
 * location scope captured when it was rendered.
 */
package om.tikram.app.flow

import androidx.compose.runtime.MutableState
import om.tikram.app.feature.places.BusinessPlaceSubtype
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.places.PlaceWilayatOption
import om.tikram.app.feature.places.PublicPinEditorProjection
import om.tikram.app.feature.places.PublicPinEditorScope
import om.tikram.app.feature.places.ResidentialPlaceType
import om.tikram.app.feature.places.SavedPlaceKind
import om.tikram.app.feature.places.publicPinEditorCallbackCurrent

/**
 * Reads the .value of each backend holder once per call, so the answer reflects the state at that
 * moment and has to be recomputed after the session or contexts change.
 */
internal fun canEditCurrentPlaces(model: FlowModel): Boolean {
    val active = model.backend.contexts.active.value
    val session = model.backend.session.state.value
    val listed = model.backend.contexts.contexts.value
    val existingProfileLane = hasExistingCustomerHousehold(
        session,
        active,
        listed
    )
    // A null authority means there is no current saved-homes authority. Both userVerified and the
    // role below then depend on the verified-first-setup check.
    val authority = model.currentSavedHomesAuthority()
    val verifiedFirstCustomerSetup = isVerifiedFirstHouseholdCustomerSetup(
        session,
        active,
        listed
    )
    // The signed-in user must be the verified one and have an authority or a verified first setup.
    val userVerified = session.signedIn &&
        !session.userId.isNullOrBlank() &&
        session.userId == session.verifiedUserId &&
        session.me?.id == session.verifiedUserId &&
        (authority != null || verifiedFirstCustomerSetup)
    // The authority's role, mapped through HouseholdRole.of, wins. If there is no authority, or
    // the mapping gives null, a verified first household setup yields a null role; otherwise the
    // active household role is used. Example: with no authority and no verified first setup the
    // role comes from activeHouseholdRole, but userVerified is then false, because it needs one of
    // the two.
    val authoritativeRole = authority?.role?.let(HouseholdRole::of) ?: if (verifiedFirstCustomerSetup) {
        null
    } else {
        model.activeHouseholdRole()
    }
    // currentHouseholdAuthority only reports whether an authority exists; its role already travels
    // in role.
    return placesUiEditable(
        role = authoritativeRole,
        hasExistingHousehold = existingProfileLane,
        verifiedCurrentCustomer = userVerified,
        currentHouseholdAuthority = authority != null
    )
}

// Accessors for the route's remembered editor state.
private var MutableState<Boolean>.readAdding: Boolean
    get() = value
    set(value) {
        // Each setter writes straight to value, so Compose readers of the state see the change;
        // the getters add no logic.
        this.value = value
    }

/**
 * Compared with a captured id in isPublicPinEditorCurrent to tell whether a callback still targets
 * the place being edited.
 */
private var MutableState<String>.readEditingId: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.readDeletingId: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.readName: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<SavedPlaceKind>.readKind: SavedPlaceKind
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<ResidentialPlaceType>.readHomeType: ResidentialPlaceType
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.readBusinessName: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<BusinessPlaceSubtype>.readBusinessSubtype: BusinessPlaceSubtype
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<PlaceLocationFields>.readLocationFields: PlaceLocationFields
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.readWilayatOtherSelected: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.readWilayatRequiredError: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<List<PlaceWilayatOption>>.readAllWilayats: List<PlaceWilayatOption>
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.readOriginalWilayat: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Long>.readPinGeneration: Long
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Long>.readPickerGeneration: Long
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<PlacePickerOpening>.readPickerOpening: PlacePickerOpening
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Long>.readLocationDraftGeneration: Long
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Bumped by syncObservedLanguage once per observed change of model.language.
 */
private var MutableState<Long>.readLanguageGeneration: Long
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Holds the last model.language that syncObservedLanguage saw; comparing against it keeps the
 * counter from rising on every call.
 */
private var MutableState<String>.readObservedLanguage: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.readAddIntentConsumed: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.readAddress: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.readBuilding: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.readFlat: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.readAccess: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<MapPin?>.readPin: MapPin?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.readPinChanged: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<PublicPinEditorProjection?>.readPublicBaseline: PublicPinEditorProjection?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<MapPin?>.readPublicPinDraft: MapPin?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.readPublicPinChanged: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.readPublicPinReset: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.readPublicPicker: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String?>.readPublicPinError: String?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<PublicPinEditorScope?>.readPublicBaselineScope: PublicPinEditorScope?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Int>.readPublicProjectionRequest: Int
    get() = value
    set(value) {
        this.value = value
    }

/**
 * The current editor generation, compared in isPublicPinEditorCurrent with the generation captured
 * at render time. A matching editing id alone does not make a callback current while the
 * generations differ.
 */
private var MutableState<Long>.readEditorGeneration: Long
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<MapPick?>.readPicking: MapPick?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.readMakeDefault: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String?>.readSelectedId: String?
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Repeated calls with an unchanged language leave both states untouched. Example: observed "en"
 * and model.language "ar" make observed become "ar" and move the generation from 3 to 4, and a
 * second call then changes nothing.
 */
private fun syncObservedLanguage(
    model: FlowModel,
    observedLanguage: MutableState<String>,
    languageGeneration: MutableState<Long>
) {
    if (observedLanguage.readObservedLanguage != model.language) {
        // Records the new language before the bump, so the next call treats it as already observed
        // and does not bump again.
        observedLanguage.readObservedLanguage = model.language
        languageGeneration.readLanguageGeneration = languageGeneration.readLanguageGeneration + 1
    }
}

/**
 * Whether a callback rendered for the given editor and location scope still targets the
 * current editor session and location scope.
 */
private fun isPublicPinEditorCurrent(
    renderedEditingId: String,
    renderedEditorGeneration: Long,
    renderedLocationScope: PlacePinSuggestionScope,
    currentLocationScope: () -> PlacePinSuggestionScope,
    editingId: MutableState<String>,
    editorGeneration: MutableState<Long>
): Boolean = publicPinEditorCallbackCurrent(
    capturedHomeId = renderedEditingId,
    capturedGeneration = renderedEditorGeneration,
    currentHomeId = editingId.readEditingId,
    currentGeneration = editorGeneration.readEditorGeneration
) && renderedLocationScope == currentLocationScope()
