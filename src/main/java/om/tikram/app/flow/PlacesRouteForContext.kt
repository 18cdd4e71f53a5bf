/*
 * Hosts the saved-places route: the whole add/edit form lives here as local Compose state and is
 * handed to PlacesScreen as one PlacesUiState plus callbacks, with map picker dialogs drawn on
 * top. Generation counters for the editor, location, map command, suggestion and public load are
 * bumped on reset, edit and scope changes, so asynchronous results started for an older editor,
 * account, context or language can be recognised and dropped. Effects load the wilayat catalog,
 * refresh places, act on the add-on-enter intent and load the public pin baseline of the home
 * being edited. Saving, editing, deleting and pin confirmation are delegated to helpers that
 * receive the state holders themselves and check currency before writing.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.SessionState
import om.tikram.app.feature.places.BusinessPlaceSubtype
import om.tikram.app.feature.places.MapLibrePlacesOverview
import om.tikram.app.feature.places.MapPickerDialog
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.places.PlaceDraft
import om.tikram.app.feature.places.PlaceWilayatOption
import om.tikram.app.feature.places.PlacesScreen
import om.tikram.app.feature.places.PlacesUiState
import om.tikram.app.feature.places.PublicPinEditorProjection
import om.tikram.app.feature.places.PublicPinEditorScope
import om.tikram.app.feature.places.PublicPinMapPickerDialog
import om.tikram.app.feature.places.ResidentialPlaceType
import om.tikram.app.feature.places.SavedPlaceKind
import om.tikram.app.feature.places.canonicalPlaceWilayatCode
import om.tikram.app.feature.places.publicPinEditorProjection
import om.tikram.app.feature.places.samePlaceWilayat
import om.tikram.app.feature.places.selectKind

/**
 * Most form state uses remember and is lost when the activity is recreated; only the map picker
 * state, the overview selection and the add-intent flag use rememberSaveable and survive.
 */
@Composable
internal fun PlacesRouteForContext(
    model: FlowModel,
    back: () -> Unit,
    openAddOnEnter: Boolean
) {
    // This value is read during composition only; callbacks call canEditCurrentPlaces again when
    // they run, because permission can change between composition and click.
    val canEdit = canEditCurrentPlaces(model)
    val adding = remember { mutableStateOf(false) }
    // Holds the id of the home being edited, or null while adding or idle; several currency checks
    // compare against it.
    val editing = remember { mutableStateOf<String?>(null) }
    // Holds the id of the home awaiting delete confirmation; the dialog shows the saved home with
    // this id.
    val deletingHomeState = remember { mutableStateOf<String?>(null) }
    val name = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf(SavedPlaceKind.Home) }
    val homeType = remember { mutableStateOf(ResidentialPlaceType.Villa) }
    val businessName = remember { mutableStateOf("") }
    val businessSubtype = remember { mutableStateOf<BusinessPlaceSubtype?>(null) }
    // Wilayat and area live here together with the automatic values filled in from a pin
    // suggestion, so that manual edits can be told apart from automatic ones.
    val locationFields = remember { mutableStateOf(PlaceLocationFields()) }
    val wilayatOtherSelected = remember { mutableStateOf(false) }
    val wilayatRequiredError = remember { mutableStateOf(false) }
    val placeWilayats = remember { mutableStateOf<List<PlaceWilayatOption>>(emptyList()) }
    // Holds the wilayat as stored on the home being edited, used for the same-wilayat checks below
    // and when saving.
    val originalWilayatState = remember { mutableStateOf<String?>(null) }
    // These two are plain snapshots taken at each composition; a null wilayat is shown as an empty
    // string.
    val areaState = locationFields.value.area
    val wilayatState = locationFields.value.wilayat.orEmpty()
    val locationGeneration = remember { mutableStateOf(0L) }
    // Saveable, so a picker that was open survives recreation together with the generation it was
    // opened under.
    val mapCommandGeneration = rememberSaveable { mutableStateOf(0L) }
    // PlacePickerOpening needs its own saver to be kept in the saved instance state.
    val mapCommandOpening = rememberSaveable(stateSaver = PlacePickerOpening.saver) {
        mutableStateOf(PlacePickerOpening.Empty)
    }
    val locationSuggestionGeneration = remember { mutableStateOf(0L) }
    val placeDraftLanguageGeneration = remember { mutableStateOf(0L) }
    // Records the language the draft was built in; the SideEffect below compares it with the model
    // language.
    val placeDraftLanguage = remember { mutableStateOf(model.language) }
    // Saveable, so the add-on-enter intent acts at most once, even when the screen is recreated.
    val addPlaceIntentHandled = rememberSaveable { mutableStateOf(false) }
    val addressState = remember { mutableStateOf("") }
    val buildingState = remember { mutableStateOf("") }
    val flatState = remember { mutableStateOf("") }
    val accessState = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf<MapPin?>(null) }
    val pinChanged = remember { mutableStateOf(false) }
    // The public pin baseline loaded from the household; it stays null until the load below
    // succeeds.
    val publicProjection = remember { mutableStateOf<PublicPinEditorProjection?>(null) }
    val publicPinDraft = remember { mutableStateOf<MapPin?>(null) }
    val publicPinChanged = remember { mutableStateOf(false) }
    val publicPinReset = remember { mutableStateOf(false) }
    val publicMapOpen = remember { mutableStateOf(false) }
    val publicPinMessage = remember { mutableStateOf<String?>(null) }
    val publicScopeKey = remember { mutableStateOf<PublicPinEditorScope?>(null) }
    val publicLoadGeneration = remember { mutableStateOf(0) }
    val editorGeneration = remember { mutableStateOf(0L) }
    val picking = rememberSaveable { mutableStateOf(MapPick.Closed) }
    val defaultState = remember { mutableStateOf(false) }
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val appContext = context.applicationContext

    // Runs once per application context; if the catalog has no wilayats the option list ends up
    // empty.
    LaunchedEffect(appContext) {
        val catalog = OmanLocationCatalogCache.load(context.applicationContext).wilayats
        placeWilayats.value = catalog?.features
            .orEmpty()
            .map { wilayat ->
                val english = wilayat.nameEn.removePrefix("Wilayat ")
                // Strips a fixed escaped prefix from the Arabic name, in the same way the English
                // prefix is stripped above.
                val arabic = wilayat.nameAr.removePrefix("\u0648\u0644\u0627\u064a\u0629 ")
                // The option code is the existing chip code when one exists, and otherwise the
                // English name without its prefix.
                PlaceWilayatOption(
                    wilayat.existingChipCode ?: english,
                    english,
                    arabic,
                    wilayat.governorateId
                )
            }
    }

    val currentSelectedPlaceId = editing.value
    val originalWilayat = originalWilayatState.value
    // Restarts when the catalog arrives, the edited home changes or the original wilayat changes,
    // so a stored code is canonicalised even if the catalog loads after editing began.
    LaunchedEffect(placeWilayats.value, currentSelectedPlaceId, originalWilayat) {
        val currentWilayat = locationFields.value.wilayat
        val canonicalWilayat = canonicalPlaceWilayatCode(placeWilayats.value, currentWilayat)
        // The stored value is replaced only while editing, and only when it differs from its
        // canonical code and samePlaceWilayat confirms that it still means the original wilayat.
        val preserveLegacyWilayat = editing.value != null &&
            canonicalWilayat != null &&
            currentWilayat != canonicalWilayat &&
            samePlaceWilayat(placeWilayats.value, currentWilayat, originalWilayatState.value)
        if (preserveLegacyWilayat) {
            locationFields.value = locationFields.value.copy(wilayat = canonicalWilayat)
        }
    }

    // Resets every form field and closes the picker; the overview selection, the wilayat catalog
    // and the pending delete are left alone.
    val resetForm = remember(mapCommandGeneration, mapCommandOpening, picking) {
        {
            // Bumping the generations makes callbacks from the previous editor and picker stale.
            editorGeneration.value += 1L
            adding.value = false
            editing.value = null
            name.value = ""
            kind.value = SavedPlaceKind.Home
            homeType.value = ResidentialPlaceType.Villa
            businessName.value = ""
            businessSubtype.value = null
            locationFields.value = PlaceLocationFields()
            wilayatOtherSelected.value = false
            wilayatRequiredError.value = false
            originalWilayatState.value = null
            locationGeneration.value += 1
            mapCommandGeneration.value += 1
            mapCommandOpening.value = PlacePickerOpening.Empty
            locationSuggestionGeneration.value += 1
            addressState.value = ""
            buildingState.value = ""
            flatState.value = ""
            accessState.value = ""
            pin.value = null
            pinChanged.value = false
            publicProjection.value = null
            publicPinDraft.value = null
            publicPinChanged.value = false
            publicPinReset.value = false
            publicMapOpen.value = false
            publicPinMessage.value = null
            publicScopeKey.value = null
            picking.value = MapPick.Closed
            defaultState.value = false
        }
    }

    // Captured at this composition; onSave and the currency check below compare them with live
    // values, so a click handled after the form moved on is ignored.
    val renderedEditingId = editing.value
    val renderedEditorGeneration = editorGeneration.value

    // Fetches the saved places once, when the route enters composition.
    LaunchedEffect(Unit) { model.refreshPlaces() }

    // Runs after every successful composition; a language switch bumps
    // placeDraftLanguageGeneration, which is part of the location scope, so suggestions fetched in
    // the old language become stale.
    SideEffect {
        if (placeDraftLanguage.value != model.language) {
            placeDraftLanguage.value = model.language
            placeDraftLanguageGeneration.value += 1L
        }
    }
    // Reading these state values here makes the route recompose when the session or the active
    // context changes.
    val session: SessionState = model.backend.session.state.value
    val activeContext: UserContext? = model.backend.contexts.active.value
    val contexts = model.backend.contexts
    val currentSelectedVersion = contexts.selectionVersion
    val routeScopeId = activeContext?.key
    val routeHouseholdId = activeContext?.householdId

    // The lambda reads live values each time it is called; two scopes count as equal only when
    // every generation, session field, context field and the language all match.
    val currentLocationScope = {
        val currentSession = model.backend.session.state.value
        val currentContext = model.backend.contexts.active.value
        PlacePinSuggestionScope(
            editorGeneration.value,
            locationGeneration.value,
            locationSuggestionGeneration.value,
            currentSession.signedIn,
            currentSession.userId,
            currentSession.verifiedUserId,
            currentSession.authGeneration,
            currentContext?.key,
            currentContext?.householdId,
            model.backend.contexts.selectionVersion,
            model.language,
            placeDraftLanguageGeneration.value
        )
    }
    // Snapshot of the scope at this composition, which the lambda below compares against.
    val renderedLocationScope = currentLocationScope()
    // True only while the edited id, the editor generation and the whole location scope are still
    // the ones this composition rendered.
    val editorAndScopeStillCurrent = {
        editing.value == renderedEditingId &&
            editorGeneration.value == renderedEditorGeneration &&
            currentLocationScope() == renderedLocationScope
    }

    val routeRole = model.activeHouseholdRole()
    // Computed during composition, so it reflects the session, context, role and saving flag read
    // above.
    val addIntentScope = placeAddIntentAllowed(
        openAddOnEnter,
        addPlaceIntentHandled.value,
        session.signedIn,
        session.userId,
        session.verifiedUserId,
        activeContext?.kind,
        routeHouseholdId,
        routeRole,
        model.placesSaving
    )

    // The keys make the effect run again when the account, context, role or saving flag changes,
    // so an intent that was blocked earlier can still open the form.
    LaunchedEffect(
        openAddOnEnter,
        session.authGeneration,
        session.signedIn,
        session.userId,
        session.verifiedUserId,
        routeScopeId,
        routeHouseholdId,
        currentSelectedVersion,
        routeRole,
        model.placesSaving
    ) {
        // Either opens the form, marks the intent handled without opening it (verified user with
        // no household, or a Staff or Guest role), or marks it handled for an unverified user; in
        // any other case the intent stays pending.
        when {
            openAddOnEnter &&
                !addPlaceIntentHandled.value &&
                addIntentScope -> {
                // The flag is set before the form is reset, so a later run of this effect cannot
                // open the form a second time.
                addPlaceIntentHandled.value = true
                resetForm()
                adding.value = true
            }
            openAddOnEnter &&
                !addPlaceIntentHandled.value &&
                session.verifiedUserId != null &&
                (
                    activeContext?.householdId.isNullOrBlank() ||
                        routeRole in setOf(HouseholdRole.Staff, HouseholdRole.Guest)
                ) -> {
                addPlaceIntentHandled.value = true
            }
            openAddOnEnter &&
                !addPlaceIntentHandled.value &&
                session.verifiedUserId == null -> {
                addPlaceIntentHandled.value = true
            }
        }
    }
    // Loads the public pin baseline for the edited home; !canEdit is a key so that gaining or
    // losing edit rights restarts the load.
    LaunchedEffect(
        editing.value,
        publicLoadGeneration.value,
        session.userId,
        session.verifiedUserId,
        session.signedIn,
        session.authGeneration,
        routeScopeId,
        routeHouseholdId,
        currentSelectedVersion,
        !canEdit
    ) {
        // Clearing happens before any early return, so a projection left from a previous home or
        // account is never shown.
        publicProjection.value = null
        publicPinDraft.value = null
        publicPinChanged.value = false
        publicPinReset.value = false
        publicPinMessage.value = null
        // Nothing is loaded unless a home is being edited and a verified account, a context key
        // and a household id are all present.
        val homeId = editing.value ?: return@LaunchedEffect
        val account = session.verifiedUserId ?: return@LaunchedEffect
        val scopeId = routeScopeId ?: return@LaunchedEffect
        val householdId = routeHouseholdId ?: return@LaunchedEffect
        // These captured values are what stillCurrent compares against after each suspension.
        val generation = session.authGeneration
        val selectionVersion = currentSelectedVersion
        val loadGeneration = publicLoadGeneration.value

        // The load result is only applied while account, context and editor are unchanged.
        fun stillCurrent(): Boolean {
            val currentSession = model.backend.session.state.value
            return currentSession.verifiedUserId == account &&
                currentSession.userId == account &&
                currentSession.signedIn &&
                currentSession.authGeneration == generation &&
                canEditCurrentPlaces(model) &&
                model.backend.contexts.active.value?.key == scopeId &&
                model.backend.contexts.active.value?.householdId == householdId &&
                model.backend.contexts.selectionVersion == selectionVersion &&
                editing.value == homeId &&
                publicLoadGeneration.value == loadGeneration
        }

        try {
            // The load is tied to the captured auth generation and is skipped if the editor is
            // already stale when the block starts.
            val household: Household? = model.backend.ask.withAuthGeneration(generation) {
                if (stillCurrent()) model.loadMyHousehold() else null
            }
            // Checked again after the suspension; a household other than the route household is
            // also rejected.
            if (!stillCurrent() || household == null || household.id != householdId) {
                return@LaunchedEffect
            }
            val home = household.homes.firstOrNull { it.id == homeId }
                ?: return@LaunchedEffect
            // A null projection means the home has no public pin editor, and the editor stays
            // empty.
            val opened = publicPinEditorProjection(
                home,
                homeId,
                householdId,
                householdId,
                !canEditCurrentPlaces(model)
            )
            // Checked once more, so a projection is never written after the account, context or
            // editor has changed.
            if (!stillCurrent() || opened == null) {
                return@LaunchedEffect
            }
            publicProjection.value = opened
            // The exact pin replaces the form pin only if the user has not already moved it, so a
            // pin picked while the load ran is kept.
            if (!pinChanged.value) pin.value = opened.exactPin
            publicPinDraft.value = opened.publicPin
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that a restart of the effect is not swallowed by the
            // generic catch below.
            throw cancelled
        } catch (e: Exception) {
            // A failed load leaves the public pin editor without a baseline.
        }
    }

    // Bumping the suggestion generation drops any pending suggestion for the old wilayat. An area
    // the pin filled in and the user has not edited is cleared when the new wilayat differs from
    // the automatic one, compared case-insensitively: with automaticWilayat W1 and area equal to
    // automaticArea A1, choosing W2 clears both area and automaticArea, while choosing w1 keeps
    // A1; automaticWilayat is always dropped.
    val changeWilayat: (String) -> Unit = remember {
        { value ->
            locationSuggestionGeneration.value += 1
            val autoAreaStillOwned = locationFields.value.automaticArea != null &&
                locationFields.value.area == locationFields.value.automaticArea
            locationFields.value = locationFields.value.copy(
                wilayat = value,
                area = if (autoAreaStillOwned &&
                    !value.equals(locationFields.value.automaticWilayat, ignoreCase = true)
                ) "" else locationFields.value.area,
                automaticWilayat = null,
                automaticArea = if (autoAreaStillOwned &&
                    !value.equals(locationFields.value.automaticWilayat, ignoreCase = true)
                ) null else locationFields.value.automaticArea
            )
        }
    }
    // Keyed on wilayatState so the comparison uses the latest value; choosing a code for the same
    // wilayat only clears the flags and keeps the area.
    val selectWilayat: (String) -> Unit = remember(wilayatState) {
        { code ->
            wilayatRequiredError.value = false
            wilayatOtherSelected.value = false
            if (!samePlaceWilayat(placeWilayats.value, wilayatState, code)) {
                changeWilayat(code)
            }
        }
    }

    // Bumping the editor generation before leaving makes pending editor callbacks stale.
    val onCancel = {
        editorGeneration.value += 1L
        back()
    }
    // Does nothing without edit rights; otherwise it clears the model's public pin error and opens
    // an empty add form.
    val onAddReset = {
        if (canEditCurrentPlaces(model)) {
            model.placesPublicPinError = null
            resetForm()
            adding.value = true
        }
    }
    // Input longer than 60 characters is rejected outright, not cut down, so pasting 61 characters
    // leaves the name unchanged.
    val onNameChange: (String) -> Unit = { if (it.length <= 60) name.value = it }
    // A manual area edit clears automaticArea, so later wilayat changes no longer clear the typed
    // area.
    val onAreaChange: (String) -> Unit = { value ->
        locationSuggestionGeneration.value += 1
        locationFields.value = locationFields.value.copy(area = value, automaticArea = null)
    }
    val onAddressChange: (String) -> Unit = { addressState.value = it }
    val onBuildingChange: (String) -> Unit = { buildingState.value = it }
    val onFlatChange: (String) -> Unit = { flatState.value = it }
    val onAccessChange: (String) -> Unit = { accessState.value = it }
    // Both open the same picker dialog through helpers that take the currency check and the live
    // scope; the locate variant passes Locate mode.
    val onPickOnMap = {
        openMapPicker(editorAndScopeStillCurrent, currentLocationScope, model, mapCommandGeneration, editing, mapCommandOpening, picking)
    }
    val onLocate = {
        openLocatePicker(editorAndScopeStillCurrent, currentLocationScope, model, mapCommandGeneration, editing, mapCommandOpening, picking)
    }
    // Bumping locationGeneration invalidates lookups still running for the old pin, and the
    // location fields are recomputed with a null suggestion.
    val onClearPin = {
        locationGeneration.value += 1
        pin.value = null
        locationFields.value = applyPlaceLocationSuggestion(locationFields.value, null)
    }
    val onToggleMakeDefault = { defaultState.value = !defaultState.value }
    // The wilayat is checked, the public pin choice worked out and the form cleared once the save
    // succeeds (savePlaceIfCurrent).
    val onSave = {
        savePlaceIfCurrent(
            renderedEditingId, renderedEditorGeneration, wilayatState, model, areaState, context, editing,
            editorGeneration, placeWilayats, originalWilayatState, wilayatRequiredError, name, addressState,
            buildingState, flatState, accessState, pin, defaultState, kind, homeType, businessName,
            businessSubtype, resetForm, publicProjection, pinChanged, publicPinDraft, publicPinChanged,
            publicPinReset, publicPinMessage, publicScopeKey,
        )
    }
    // Acts at once on a saved place, separately from the draft's defaultState toggle.
    val onMakeDefaultChanged: (String) -> Unit = { value ->
        if (canEditCurrentPlaces(model)) model.makePlaceDefault(value)
    }
    // Bumping the editor generation makes callbacks from the previous editor stale. The stored
    // wilayat is kept as originalWilayat for same-wilayat checks (startEditingHome).
    val onEdit: (String) -> Unit = { id ->
        startEditingHome(
            model, currentLocationScope, editorGeneration, mapCommandGeneration, mapCommandOpening, picking,
            publicLoadGeneration, adding, editing, name, kind, homeType, businessName, businessSubtype,
            placeWilayats, locationFields, wilayatOtherSelected, wilayatRequiredError, originalWilayatState,
            locationSuggestionGeneration, addressState, buildingState, flatState, accessState, pin, pinChanged,
            publicScopeKey, publicProjection, publicPinDraft, publicPinChanged, publicPinReset, publicPinMessage,
            id,
        )
    }
    // Clears the model's previous delete-block message before the confirmation dialog opens.
    val onDeleteRequest: (String) -> Unit = { id ->
        if (canEditCurrentPlaces(model)) {
            deletingHomeState.value = id
            model.placesDeleteBlock = null
        }
    }
    // The dialog closes once the delete ended (deletePlaceIfSelected).
    val onDeleteConfirm = { deletePlaceIfSelected(model, deletingHomeState) }
    val onDeleteDismiss = { deletingHomeState.value = null }
    // PlaceDraft.selectKind decides which name, type and subtype values carry over to the new
    // kind; choosing the current kind changes nothing.
    val onKindChange: (SavedPlaceKind) -> Unit = { value ->
        if (value != kind.value) {
            val reset = PlaceDraft(
                    name.value,
                    businessName.value,
                    kind.value,
                    homeType.value,
                    businessSubtype.value
                ).selectKind(value)
            name.value = reset.placeLabel
            businessName.value = reset.businessName
            kind.value = reset.kind
            homeType.value = reset.homeType
            businessSubtype.value = reset.businessSubtype
        }
    }
    val onHomeTypeChange: (ResidentialPlaceType) -> Unit = { homeType.value = it }
    val onBusinessNameChange: (String) -> Unit = { if (it.length <= 60) businessName.value = it }
    // A subtype is kept only while the kind is Business; for any other kind it is stored as null.
    val onBusinessSubtypeChange: (BusinessPlaceSubtype?) -> Unit = {
        businessSubtype.value = if (kind.value == SavedPlaceKind.Business) it else null
    }
    val onSelectedChange: (String) -> Unit = { selected.value = it }
    // Opens the public pin dialog and clears both the local message and the model's public pin
    // error.
    val onPublicPickerOpen = {
        if (canEditCurrentPlaces(model)) {
            publicMapOpen.value = true
            publicPinMessage.value = null
            model.placesPublicPinError = null
        }
    }
    // Puts the draft back on the exact pin and marks a reset, which hides any earlier public pin
    // choice.
    val onPublicPinReset = {
        if (canEditCurrentPlaces(model)) {
            publicPinReset.value = true
            publicPinChanged.value = false
            publicPinDraft.value = publicProjection.value?.exactPin
            publicPinMessage.value = null
            model.placesPublicPinError = null
        }
    }

    // Arguments are positional. The selected id is dropped when no saved home has it, and the
    // public pin counts as set when it was changed or already set on the home, unless a reset is
    // pending. A local public pin message takes precedence over the model's save error.
    PlacesScreen(
        PlacesUiState(
            model.savedHomes,
            adding.value,
            editing.value,
            name.value,
            areaState,
            addressState.value,
            buildingState.value,
            flatState.value,
            accessState.value,
            pin.value,
            defaultState.value,
            model.placesSaving,
            model.placesOffline,
            model.placesFailed,
            model.placesDeleteBlock,
            !canEdit,
            kind.value,
            homeType.value,
            businessName.value,
            businessSubtype.value,
            model.placesCreatePendingUncertain,
            wilayatState,
            selected.value?.takeIf { id -> model.savedHomes.any { it.id == id } },
            publicPinDraft.value ?: publicProjection.value?.publicPin,
            publicPinChanged.value && !publicPinReset.value ||
                publicProjection.value?.publicPinSet == true && !publicPinReset.value,
            publicProjection.value?.maxM,
            publicProjection.value != null && pin.value != null,
            model.placesSaving,
            publicPinMessage.value ?: model.placesPublicPinError?.let { error ->
                when (error) {
                    is FlowModel.PublicPinSaveError.TooFar -> context.getString(
                        R.string.pl_public_pin_too_far,
                        error.maxM,
                        error.distanceM
                    )
                    // The when covers both PublicPinSaveError cases, so it is exhaustive without
                    // an else.
                    FlowModel.PublicPinSaveError.PlaceChanged -> context.getString(
                        R.string.pl_public_pin_changed
                    )
                }
            },
            wilayatOtherSelected.value,
            placeWilayats.value,
            model.language == "ar",
            wilayatRequiredError.value
        ),
        onCancel,
        onAddReset,
        resetForm,
        onNameChange,
        onAreaChange,
        onAddressChange,
        onBuildingChange,
        onFlatChange,
        onAccessChange,
        onPickOnMap,
        onLocate,
        onClearPin,
        onToggleMakeDefault,
        onSave,
        onMakeDefaultChanged,
        onEdit,
        onDeleteRequest,
        model.savedHomes.firstOrNull { it.id == deletingHomeState.value },
        onDeleteConfirm,
        onDeleteDismiss,
        onKindChange,
        onHomeTypeChange,
        onBusinessNameChange,
        onBusinessSubtypeChange,
        onSelectedChange,
        { pins, selectedId, modifier ->
            MapLibrePlacesOverview(
                pins,
                selectedId,
                { selected.value = it },
                modifier,
                context
            )
        },
        onPublicPickerOpen,
        onPublicPinReset,
        changeWilayat,
        selectWilayat
    )
    // The opening is captured at this composition, so the dialog callbacks compare against the
    // request that opened this picker.
    if (picking.value != MapPick.Closed) {
        val activeOpening = mapCommandOpening.value
        val pickerCurrent = {
            activeOpening.isCurrent(currentLocationScope, model, editing, mapCommandGeneration, picking)
        }
        MapPickerDialog(
            pin.value,
            picking.value == MapPick.Locate,
            { chosen: MapPin ->
                // The picker closes before the wilayat lookup starts, and only the newest pick may
                // fill in the location (onPinConfirmed).
                onPinConfirmed(
                    pickerCurrent, currentLocationScope, scope, mapCommandGeneration, mapCommandOpening,
                    locationGeneration, locationFields, pin, editing, pinChanged, picking, context, model, chosen,
                )
            },
            {
                // A stale dismiss closes the picker only if its generation and mode still match,
                // so it cannot close a newer picker opened in the meantime.
                if (!pickerCurrent()) {
                    if (activeOpening.generation == mapCommandGeneration.value &&
                        activeOpening.mode == picking.value
                    ) {
                        mapCommandGeneration.value += 1
                        mapCommandOpening.value = PlacePickerOpening.Empty
                        picking.value = MapPick.Closed
                    }
                } else {
                    // A current dismiss invalidates the opening first, then cancelPlacesEditMap
                    // decides which pin, changed flag and picking mode remain.
                    mapCommandGeneration.value += 1
                    mapCommandOpening.value = PlacePickerOpening.Empty
                    val cancelled = cancelPlacesEditMap(
                        PlacesEditMapState(
                            pin = pin.value,
                            pinChanged = pinChanged.value,
                            picking = picking.value
                        )
                    )
                    pin.value = cancelled.pin
                    pinChanged.value = cancelled.pinChanged
                    picking.value = cancelled.picking
                }
            }
        )
    }
    // The public pin dialog is drawn only once a projection has loaded; it starts from the draft
    // or the stored public pin, next to the form or exact pin.
    if (publicMapOpen.value && publicProjection.value != null) {
        val current = publicProjection.value!!
        PublicPinMapPickerDialog(
            publicPinDraft.value ?: current.publicPin,
            pin.value ?: current.exactPin,
            current.maxM,
            { chosen: MapPin ->
                publicPinDraft.value = chosen.copy(accuracyM = null)
                // The chosen public pin is stored without accuracy and counts as a change;
                // choosing clears any reset and message and closes the dialog.
                publicPinChanged.value = true
                publicPinReset.value = false
                publicPinMessage.value = null
                publicMapOpen.value = false
            },
            { publicMapOpen.value = false }
        )
    }
}
