package om.tikram.app.flow

import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeRoom
import om.tikram.app.data.model.JobLocationGate
import om.tikram.app.data.model.JobSpec

// The job's final location: which saved home, and where in it, the job happens. The diagnosis,
// the Kashif and the staff send show it (FinalJobLocationSection); a pick is saved on the job spec
// at once, and a job is sent on only once its location is saved for the priced spec version.

/** The request scope of a final-location read or save for [specId] under the active authority. */
internal fun FlowModel.finalLocationScope(specId: String): FinalLocationRequestScope? {
    val authority = currentSavedHomesAuthority() ?: return null
    return FinalLocationRequestScope(
        epoch = finalLocationEpoch,
        specId = specId,
        householdId = authority.householdId,
        ownerId = authority.userId,
        authGeneration = authority.authGeneration,
        contextKey = authority.contextKey,
        contextVersion = authority.selectionVersion,
    )
}

/** Whether [scope] is still the one the final location would be read or saved under now. */
internal fun FlowModel.finalLocationScopeCurrent(scope: FinalLocationRequestScope): Boolean =
    scope.epoch == finalLocationEpoch && finalLocationScope(scope.specId) == scope

/** The home to show: the one asked for, else the job's, else the household's last, else the first. */
internal fun restoredFinalLocationHome(
    requestedHomeId: String?,
    specHomeId: String?,
    lastHomeId: String?,
    homes: List<Home>,
): String? = listOf(requestedHomeId, specHomeId, lastHomeId)
    .firstOrNull { id -> id != null && homes.any { it.id == id } }
    ?: homes.firstOrNull()?.id

/** The room asked for, while it is still among [rooms]. */
internal fun restoredFinalLocationRoom(requestedRoomId: String?, rooms: List<HomeRoom>): String? =
    requestedRoomId?.takeIf { id -> rooms.any { it.id == id } }

/**
 * Reads the saved homes and rooms for [spec], starting from the spec's own home and room. With
 * [withMap] the card is also scrolled into view, as when a send waits for the location.
 */
fun FlowModel.openFinalJobLocation(spec: JobSpec, withMap: Boolean = false) {
    finalLocationEpoch++
    val before = finalJobLocation.takeIf { it.specId == spec.id }
    val scope = finalLocationScope(spec.id)
    finalJobLocation = FinalJobLocationState(
        active = true,
        revealToken = (before?.revealToken ?: finalJobLocation.revealToken) + if (withMap) 1 else 0,
        specId = spec.id,
        householdId = spec.householdId,
        homes = before?.homes.orEmpty(),
        selectedHomeId = before?.selectedHomeId ?: spec.homeId,
        rooms = before?.rooms.orEmpty(),
        selectedRoomId = before?.selectedRoomId ?: spec.roomId,
        loadingHomes = scope != null,
        errorCode = if (scope == null) "request_context_unavailable" else null,
        observedSpecVersion = spec.version,
        gate = spec.locationGate,
        // A spec the server already holds a home for counts as placed.
        committed = spec.homeId != null && spec.locationGate != JobLocationGate.Unknown,
        clientRequestId = before?.clientRequestId,
    )
    if (scope == null) return
    val token = Ref.ObjectRef<Long>().apply { element = 0L }
    val roomHome = Ref.ObjectRef<String?>()
    launchAction(onFail = {
        if (finalLocationScopeCurrent(scope)) {
            finalJobLocation = finalJobLocation.copy(
                loadingHomes = false,
                loadingRooms = false,
                errorCode = if (roomHome.element != null) "rooms_load_error" else "homes_load_error",
            )
        }
    }) {
        finalJobLocationRequest(scope, spec, token, roomHome)
    }
}

/** Reloads the spec of [specId] and opens its final location again; [reveal] scrolls it into view. */
fun FlowModel.refreshAndRevealFinalJobLocation(specId: String, reveal: Boolean) {
    val scope = finalLocationScope(specId) ?: return
    launchAction {
        val spec = refreshFinalJobLocation(scope, specId)
        if (finalLocationScopeCurrent(scope)) openFinalJobLocation(spec, withMap = reveal)
    }
}

/** The customer picked another saved home: its rooms are read and no room is chosen yet. */
fun FlowModel.selectFinalLocationHome(homeId: String) {
    val fl = finalJobLocation
    val specId = fl.specId ?: return
    if (fl.saving || fl.selectedHomeId == homeId) return
    val scope = finalLocationScope(specId) ?: return
    finalLocationRoomLoadEpoch++
    val token = finalLocationRoomLoadEpoch
    finalJobLocation = fl.copy(
        selectedHomeId = homeId,
        selectedRoomId = null,
        rooms = emptyList(),
        loadingRooms = true,
        committed = false,
        errorCode = null,
        selectionNoticeCode = null,
    )
    launchAction(onFail = {
        if (finalLocationScopeCurrent(scope) && finalLocationRoomLoadEpoch == token) {
            finalJobLocation = finalJobLocation.copy(loadingRooms = false, errorCode = "rooms_load_error")
        }
    }) {
        SelectFinalLocationHomeAction(this@selectFinalLocationHome, scope, homeId, token).run()
        if (finalLocationRoomLoadEpoch == token) finalJobLocation = finalJobLocation.copy(loadingRooms = false)
    }
}

/** The customer picked a room of the selected home (null: the whole home); it is saved at once. */
fun FlowModel.pickFinalJobLocation(roomId: String?) {
    val fl = finalJobLocation
    if (fl.saving || fl.selectedHomeId == null) return
    finalJobLocation = fl.copy(
        selectedRoomId = roomId,
        // A new pick is a new save; only a resend of the same pick keeps its request id.
        clientRequestId = null,
        selectionNoticeCode = null,
    )
    confirmFinalJobLocation()
}

/** The customer picked a standard place the home has no room for yet: the room is added, then picked. */
fun FlowModel.pickNewFinalJobLocation(kind: String, label: String) {
    val fl = finalJobLocation
    val specId = fl.specId ?: return
    val homeId = fl.selectedHomeId ?: return
    if (fl.saving || fl.loadingRooms) return
    val scope = finalLocationScope(specId) ?: return
    finalJobLocation = fl.copy(loadingRooms = true, errorCode = null)
    launchAction(onFail = {
        if (finalLocationScopeCurrent(scope)) {
            finalJobLocation = finalJobLocation.copy(loadingRooms = false, errorCode = "rooms_load_error")
        }
    }) {
        PickNewFinalJobLocation(this@pickNewFinalJobLocation, scope, homeId, kind, label)()
    }
}

/** Saves the selected home and room on the job spec, resending under the same request id. */
fun FlowModel.confirmFinalJobLocation() {
    val fl = finalJobLocation
    val specId = fl.specId ?: return
    val homeId = fl.selectedHomeId ?: return
    val version = fl.observedSpecVersion ?: return
    if (fl.saving) return
    val scope = finalLocationScope(specId) ?: return
    val clientRequestId = fl.clientRequestId ?: UUID.randomUUID().toString()
    finalJobLocation = fl.copy(saving = true, errorCode = null, clientRequestId = clientRequestId)
    scope.let { requestScope ->
        launchAction {
            try {
                ConfirmFinalJobLocationAuthStep(this@confirmFinalJobLocation, requestScope, version, homeId, fl.selectedRoomId, clientRequestId)()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: TikramApiException) {
                // The server's code is kept as it is; the card turns it into bounded text.
                if (finalLocationScopeCurrent(requestScope)) {
                    finalJobLocation = finalJobLocation.copy(saving = false, committed = false, errorCode = e.code)
                }
            } catch (e: Exception) {
                if (finalLocationScopeCurrent(requestScope)) {
                    finalJobLocation = finalJobLocation.copy(saving = false, committed = false, errorCode = "save_failed")
                }
                showError(e)
            }
        }
    }
}

/**
 * A place the customer named matches a saved room or a standard place: it is chosen for them once
 * per spec, while nothing is placed yet.
 */
fun FlowModel.prefillFinalJobLocation(specId: String, roomId: String?, newKind: String?, newLabel: String?) {
    val fl = finalJobLocation
    if (fl.specId != specId || finalLocationPrefilledSpec == specId) return
    if (fl.committed || fl.saving || fl.loadingHomes || fl.loadingRooms || fl.selectedHomeId == null) return
    finalLocationPrefilledSpec = specId
    if (roomId == null && newKind != null && newLabel != null) {
        pickNewFinalJobLocation(newKind, newLabel)
    } else {
        pickFinalJobLocation(roomId)
    }
}

/** Whether the location of [specId] was chosen from the customer's own words. */
fun FlowModel.finalLocationPrefilled(specId: String): Boolean = finalLocationPrefilledSpec == specId

/** A place can be added from the location card when the card allows it and the role may edit places. */
fun FlowModel.canAddPlaceFromFinalJobLocation(spec: JobSpec): Boolean =
    finalJobLocation.specId == spec.id &&
        finalJobLocation.canAddHome &&
        !currentHouseholdAccess().isStaff

/** The selected home's pin for the wide-window preview; null without a pin or a selection. */
internal fun FlowModel.finalLocationPreview(spec: JobSpec, selection: Long?): FinalLocationPreviewPin? {
    val fl = finalJobLocation
    if (fl.specId != spec.id || selection == null) return null
    val home = fl.homes.firstOrNull { it.id == fl.selectedHomeId } ?: return null
    val lat = home.lat ?: return null
    val lng = home.lng ?: return null
    return FinalLocationPreviewPin(home.id, lat, lng)
}

/**
 * Whether the job of [spec] may be sent on: its location is saved and confirmed by the server for
 * this spec version. A card priced at another version waits for its new price; [fixedPriceMode]
 * also refuses a card whose version is unknown.
 */
fun FlowModel.locationReadyFor(spec: JobSpec, cardVersion: Int?, fixedPriceMode: Boolean): Boolean {
    val fl = finalJobLocation
    if (fl.specId != spec.id || !fl.committed || fl.saving || fl.selectedHomeId == null) return false
    if (spec.homeId != null && spec.homeId != fl.selectedHomeId) return false
    // A staff member's job waits for the owner's approval once placed.
    val gate = fl.gate ?: spec.locationGate
    if (gate != null && gate != JobLocationGate.Ready && gate != JobLocationGate.ApprovalRequired) return false
    val version = spec.version
    return when {
        cardVersion == null -> !fixedPriceMode
        version == null -> true
        else -> cardVersion == version
    }
}
