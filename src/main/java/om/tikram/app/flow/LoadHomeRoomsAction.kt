package om.tikram.app.flow

import om.tikram.app.data.model.HomeRoom

internal class LoadHomeRoomsAction(
    private val model: FlowModel,
    private val homeId: String,
    private val requestScope: FinalLocationRequestScope,
    private val roomLoadToken: Long,
) {
    suspend fun run() {
        // The fetch can finish after the user has moved on. Duplicate room ids are dropped,
        // keeping the first, before the staleness check below.
        val rooms = model.backend.home.rooms(homeId).distinctBy(HomeRoom::id)
        // Only apply the rooms if this load still belongs to the current request and selected home.
        if (
            model.finalLocationScopeCurrent(requestScope) &&
            model.finalLocationRoomLoadEpoch == roomLoadToken &&
            model.finalJobLocation.selectedHomeId == homeId
        ) {
            model.finalJobLocation = model.finalJobLocation.copy(rooms = rooms)
        }
    }
}
