/*
 * Loads the household's homes and restores a home choice into finalJobLocation. It then loads that
 * home's rooms and restores the room choice. After each suspending call it rechecks the request
 * scope. Before the room load it writes an epoch token and the home id into the caller's refs, so
 * late room results can be told apart and dropped.
 */
package om.tikram.app.flow

import kotlin.jvm.internal.Ref
import om.tikram.app.data.model.JobSpec

internal suspend fun FlowModel.finalJobLocationRequest(requestScope: FinalLocationRequestScope, jobSpec: JobSpec, roomLoadToken: Ref.ObjectRef<Long>, roomLoadHomeId: Ref.ObjectRef<String?>) {
    backend.ask.withAuthGeneration(requestScope.authGeneration) {
        val household = backend.home.household()
        if (!finalLocationScopeCurrent(requestScope)) return@withAuthGeneration
        // The household must carry the scope's id, and its homes are deduplicated by id; on a
        // mismatch loading stops with household_mismatch.
        val confirmedHomes = household?.takeIf { it.id == requestScope.householdId }?.homes?.distinctBy { it.id } ?: run {
            finalJobLocation = finalJobLocation.copy(loadingHomes = false, errorCode = "household_mismatch")
            return@withAuthGeneration
        }
        // Records the scope and spec version these homes were read for.
        finalLocationHomesReadScope = requestScope
        finalLocationHomesReadVersion = jobSpec.version
        val priorSelection = finalJobLocation
        val requestedHome = priorSelection.selectedHomeId
        val selectedHome = restoredFinalLocationHome(requestedHome, jobSpec.homeId, finalLocationLastHomeByHousehold[requestScope.householdId], confirmedHomes)
        // The prior room survives only if the home is unchanged; for example, if h1 was requested
        // but h2 chosen, the room is cleared and home_unavailable is set.
        finalJobLocation = priorSelection.copy(
            homes = confirmedHomes,
            selectedHomeId = selectedHome,
            selectedRoomId = if (selectedHome == requestedHome) priorSelection.selectedRoomId else null,
            loadingHomes = false,
            loadingRooms = selectedHome != null,
            errorCode = if (confirmedHomes.isEmpty()) "no_homes" else null,
            selectionNoticeCode = if (requestedHome != null && selectedHome != requestedHome) "home_unavailable" else priorSelection.selectionNoticeCode,
        )
        // With no home chosen, no rooms are loaded, and loadingRooms has already been set to
        // false.
        if (selectedHome == null) return@withAuthGeneration
        // Bumping the epoch makes any earlier room load still in flight fail the token check
        // below.
        finalLocationRoomLoadEpoch += 1
        val loadToken = finalLocationRoomLoadEpoch
        roomLoadToken.element = loadToken
        roomLoadHomeId.element = selectedHome
        val rooms = backend.home.rooms(selectedHome).distinctBy { it.id }
        // Ignore room results that arrive after the scope, the load or the selected home has changed.
        if (!finalLocationScopeCurrent(requestScope)) return@withAuthGeneration
        if (finalLocationRoomLoadEpoch != loadToken || finalJobLocation.selectedHomeId != selectedHome) return@withAuthGeneration
        val requestedRoom = finalJobLocation.selectedRoomId
        // A previously chosen room that is missing from the fresh list comes back null and raises
        // room_unavailable.
        val selectedRoom = restoredFinalLocationRoom(requestedRoom, rooms)
        finalJobLocation = finalJobLocation.copy(
            rooms = rooms,
            selectedRoomId = selectedRoom,
            loadingRooms = false,
            errorCode = null,
            selectionNoticeCode = if (requestedRoom != null && selectedRoom == null) "room_unavailable" else finalJobLocation.selectionNoticeCode,
        )
    }
}
