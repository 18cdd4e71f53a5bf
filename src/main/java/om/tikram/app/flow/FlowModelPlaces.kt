package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.Household
import om.tikram.app.feature.feedback.FeedbackTrail
import om.tikram.app.feature.places.JobPlaceChoice
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.places.OncePin
import om.tikram.app.feature.places.PublicPinEditorProjection
import om.tikram.app.feature.places.PublicPinEditorScope
import om.tikram.app.feature.places.PublicPinSaveChoice
import om.tikram.app.feature.places.publicPinEditorScopeMatches

/**
 * Reads the household's saved places for the active customer context. A reply that lands after
 * the account or context moved ([placesEpoch], the saved-homes authority) is dropped.
 */
fun FlowModel.refreshPlaces() {
    val authority = currentSavedHomesAuthority() ?: return
    val epoch = placesEpoch
    scope.launch {
        try {
            val homes = backend.ask.withAuthGeneration(authority.authGeneration) { backend.home.household().homes }
            if (epoch == placesEpoch && savedHomesAuthorityIsCurrent(authority)) savedHomes = homes
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The places keep what they showed; the next visit reads again.
        }
    }
}

/** Drops the places of the context left behind; a read still running for it is ignored. */
fun FlowModel.clearPlaces() {
    placesEpoch++
    savedHomes = emptyList()
    placesSaving = false
    placesOffline = false
    placesFailed = false
    placesDeleteBlock = null
    placesPublicPinError = null
    jobPlace = null
    choosePlace = false
}

/** Whether the places read or written under [epoch] still belong to the context shown. */
internal fun FlowModel.placesCurrent(epoch: Int): Boolean = epoch == placesEpoch

/**
 * Whether a place write captured under these values may still change shared state: the same
 * places epoch, the same verified account and auth generation, and the same context and household.
 */
internal fun FlowModel.placesWriteCurrentScoped(
    epoch: Int,
    account: String?,
    origin: String?,
    authGeneration: Long,
    requestContextKey: String?,
): Boolean {
    val session = backend.session.state.value
    val active = backend.contexts.active.value
    return placesCurrent(epoch) &&
        session.signedIn &&
        account != null &&
        session.verifiedUserId == account &&
        session.userId == account &&
        session.authGeneration == authGeneration &&
        active?.key == requestContextKey &&
        (origin == null || active?.householdId == origin)
}

/**
 * The write scope of an edit: [placesWriteCurrentScoped], the same saved-homes authority, the same
 * public pin editor scope when one was captured, and the editor still open on the place.
 */
internal fun FlowModel.currentWriteScope(
    epoch: Int,
    account: String?,
    origin: String?,
    authGeneration: Long,
    requestContextKey: String,
    savedHomesAuthority: SavedHomesAuthority,
    expectedPublicScope: PublicPinEditorScope?,
    homeId: String,
    editorStillCurrent: (() -> Boolean)?,
): Boolean {
    if (!placesWriteCurrentScoped(epoch, account, origin, authGeneration, requestContextKey)) return false
    if (!savedHomesAuthorityIsCurrent(savedHomesAuthority) || savedHomesAuthority.householdId != origin) return false
    if (expectedPublicScope != null) {
        val session = backend.session.state.value
        val active = backend.contexts.active.value
        if (!publicPinEditorScopeMatches(
                expectedPublicScope,
                session.verifiedUserId,
                session.authGeneration,
                active?.key,
                backend.contexts.selectionVersion,
                active?.householdId,
                homeId,
            )
        ) return false
    }
    return editorStillCurrent?.invoke() != false
}

/** Whether a make-default captured under these values still holds the same authority and scope. */
internal fun FlowModel.makePlaceDefaultCurrent(
    epoch: Int,
    account: String,
    origin: String,
    authority: SavedHomesAuthority,
    contextKey: String,
): Boolean = placesWriteCurrentScoped(epoch, account, origin, authority.authGeneration, contextKey) &&
    authority.householdId == origin && savedHomesAuthorityIsCurrent(authority)

/** The same check for a delete. */
internal fun FlowModel.deletePlaceCurrent(
    epoch: Int,
    account: String,
    origin: String,
    authority: SavedHomesAuthority,
    contextKey: String,
): Boolean = makePlaceDefaultCurrent(epoch, account, origin, authority, contextKey)

/**
 * Starts a read of the saved homes under [authority]; null when the authority is no longer
 * current. A claiming read makes every read begun before it stale, so only the newest publishes.
 */
internal fun FlowModel.beginSavedHomesRead(authority: SavedHomesAuthority, claimSnapshot: Boolean): Long? {
    if (!savedHomesAuthorityIsCurrent(authority)) return null
    if (claimSnapshot) savedHomesReadOccurrence++
    return savedHomesReadOccurrence
}

/** Shows [homes] as the saved places when the read is still the newest under the same authority. */
internal fun FlowModel.publishSavedHomes(
    authority: SavedHomesAuthority,
    homes: List<Home>,
    readOccurrence: Long,
): Boolean {
    if (readOccurrence != savedHomesReadOccurrence || !savedHomesAuthorityIsCurrent(authority)) return false
    savedHomes = homes
    return true
}

/** The household of the active context, as the server has it now. */
internal suspend fun FlowModel.loadMyHousehold(): Household = backend.home.household()

/** Marks the start of a place write: this write owns [placesSaving] until a newer one starts. */
private fun FlowModel.beginPlacesWrite(): Long {
    placesSaving = true
    placesOffline = false
    placesFailed = false
    return ++placesWriteOwnerToken
}

/**
 * Adds a place to the active household (rn-me-places-add); with no household yet, a first one is
 * made for it. [callback] hears whether the place was saved.
 */
internal fun FlowModel.savePlaceAs(
    name: String,
    area: String?,
    addressLine: String,
    buildingNo: String?,
    flatNo: String?,
    landmark: String?,
    pin: MapPin?,
    makeDefault: Boolean,
    kind: String,
    type: String,
    businessName: String?,
    businessType: String?,
    wilayatPatch: String?,
    callback: (Boolean) -> Unit,
) {
    val session = backend.session.state.value
    val active = backend.contexts.active.value
    val authority = currentSavedHomesAuthority()
    val contextKey = active?.key
    if (contextKey == null || authority == null && !isVerifiedFirstHouseholdCustomerSetup(session, active, backend.contexts.contexts.value)) {
        callback(false)
        return
    }
    val token = beginPlacesWrite()
    val action = SavePlaceInternalAction(
        origin = authority?.householdId,
        model = this,
        authGeneration = session.authGeneration,
        authority = authority,
        account = session.verifiedUserId,
        onDone = callback,
        epoch = placesEpoch,
        requestContextKey = contextKey,
        name = name,
        wilayat = wilayatPatch,
        businessName = businessName,
        businessType = businessType,
        area = area,
        address = addressLine,
        building = buildingNo,
        flat = flatNo,
        access = landmark,
        pin = pin,
        makeDefault = makeDefault,
        homeType = type,
        lat = pin?.lat,
        lng = pin?.lng,
        kind = kind,
        writeOwnerToken = token,
    )
    scope.launch { action() }
}

/**
 * Saves an edit of a saved place, with its public pin when [publicPinChoice] is given; the public
 * pin is checked against the server's copy first ([expectedPublicDisplay]). The private fields and
 * the public pin go in one write, so [uploadPrivateFirst] (always true from the editor) needs no
 * second one.
 */
internal fun FlowModel.editPlaceAs(
    placeId: String,
    name: String,
    area: String?,
    addressLine: String,
    buildingNo: String,
    flatNo: String,
    landmark: String,
    pin: MapPin?,
    didMovePin: Boolean,
    kind: String,
    type: String,
    businessName: String,
    businessType: String?,
    publicPinChoice: PublicPinSaveChoice?,
    expectedPublicDisplay: PublicPinEditorProjection?,
    expectedPublicScope: PublicPinEditorScope?,
    uploadPrivateFirst: Boolean,
    editorStillCurrent: () -> Boolean,
    wilayatPatch: String?,
    callback: (Boolean) -> Unit,
) {
    val session = backend.session.state.value
    val authority = currentSavedHomesAuthority()
    if (authority == null) {
        callback(false)
        return
    }
    val token = beginPlacesWrite()
    runEditPlaceAsWrite(
        publicMutation = publicPinChoice != null,
        editorStillCurrent = editorStillCurrent,
        onDone = callback,
        authGeneration = session.authGeneration,
        savedHomesAuthority = authority,
        writeOwnerToken = token,
        epoch = placesEpoch,
        account = session.verifiedUserId,
        origin = authority.householdId,
        requestContextKey = authority.contextKey,
        expectedPublicScope = expectedPublicScope,
        homeId = placeId,
        publicProjectionCheck = publicPinChoice != null && expectedPublicDisplay != null,
        expectedPublicProjection = expectedPublicDisplay,
        publicPinChoice = publicPinChoice ?: PublicPinSaveChoice.Keep,
        area = area.orEmpty(),
        address = addressLine,
        building = buildingNo,
        flat = flatNo,
        homeType = type,
        wilayat = wilayatPatch,
        businessName = businessName,
        businessType = businessType,
        access = landmark,
        pinChanged = didMovePin,
        replacementPin = pin,
        name = name,
        kind = kind,
    )
}

/** Runs a default or delete write under the active authority, then shows the household's homes. */
private fun FlowModel.placesAuthorityWrite(
    write: suspend (origin: String, epoch: Int, account: String, authority: SavedHomesAuthority, contextKey: String) -> Household,
    onFail: (Exception) -> Unit = {},
    onDone: () -> Unit = {},
) {
    val authority = currentSavedHomesAuthority() ?: return onDone()
    val account = authority.userId
    val epoch = placesEpoch
    val token = beginPlacesWrite()
    scope.launch {
        try {
            val household = backend.ask.withAuthGeneration(authority.authGeneration) {
                write(authority.householdId, epoch, account, authority, authority.contextKey)
            }
            val occurrence = beginSavedHomesRead(authority, claimSnapshot = true)
            if (occurrence != null && household.id == authority.householdId) publishSavedHomes(authority, household.homes, occurrence)
            if (placesWriteOwnerToken == token) placesSaving = false
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            FeedbackTrail.error(error)
            if (placesWriteOwnerToken == token) placesSaving = false
            if (placesWriteOwnerToken == token && makePlaceDefaultCurrent(epoch, account, authority.householdId, authority, authority.contextKey)) {
                placesSaving = false
                placesOffline = isOffline(error)
                placesFailed = !placesOffline
                onFail(error)
            }
        }
        onDone()
    }
}

/** Makes [homeId] the household's default place. */
internal fun FlowModel.makePlaceDefault(homeId: String) = placesAuthorityWrite({ origin, epoch, account, authority, contextKey ->
    makePlaceDefaultBlock(contextKey, homeId, origin, epoch, account, authority)
    makePlaceDefaultHouseholdBlock(contextKey, epoch, account, origin, authority)
})

/** Deletes the saved place [homeId]; [onDone] runs once the delete ended either way. */
internal fun FlowModel.deletePlace(homeId: String, onDone: () -> Unit) = placesAuthorityWrite(
    { origin, epoch, account, authority, contextKey ->
        deletePlace(homeId, origin, epoch, account, authority, contextKey)
        deletePlaceHousehold(epoch, account, origin, authority, contextKey)
    },
    onFail = { error -> if (error is TikramApiException) placesDeleteBlock = error.message },
    onDone = onDone,
)

/** The job place sheet: the job goes to the saved place [homeId]. */
fun FlowModel.chooseSavedPlace(homeId: String) {
    jobPlace = JobPlaceChoice.Saved(homeId)
    choosePlace = false
}

/**
 * The job place sheet: the job goes to a one-off pin, saved nowhere; [pendingGeocoder] is the area
 * named for it, if any.
 */
fun FlowModel.chooseOncePlace(lat: Double, lng: Double, name: String, pendingGeocoder: String?) {
    jobPlace = JobPlaceChoice.Once(OncePin(lat, lng, name, pendingGeocoder))
    choosePlace = false
}

/** The job place sheet is closed without a choice. */
fun FlowModel.dismissPlaceChoice() {
    choosePlace = false
}

/**
 * Re-derives the saved-homes authority after the session, the active context, the listed contexts
 * or the selection moved. When it is no longer the one the household's places, style and history
 * were read under (another account, context, household or role, or none), those are dropped, and a
 * place write still running for the old one finds its epoch gone.
 */
internal fun FlowModel.observeSavedHomesAuthorityInputsChanged() {
    val current = currentSavedHomesAuthority()
    val previous = observedSavedHomesAuthority
    if (current == previous) return
    observedSavedHomesAuthority = current
    // A new selection of the same context, household and role keeps what was read.
    val sameHousehold = previous == null || current != null && current.userId == previous.userId &&
        current.contextKey == previous.contextKey && current.householdId == previous.householdId && current.role == previous.role
    if (!sameHousehold) {
        clearPlaces()
        householdStyle = null
        styleReadOnly = false
        styleLoadFailed = false
        clearHomeHistory()
    }
}
