package om.tikram.app.flow

internal class PickNewFinalJobLocation(
    private val model: FlowModel,
    private val requestScope: FinalLocationRequestScope,
    private val homeId: String,
    private val kind: String,
    private val label: String,
) {
    suspend operator fun invoke() {
        model.backend.ask.withAuthGeneration(requestScope.authGeneration) {
            // A failed addRoom throws here, leaving the list and addingRoom untouched by this
            // call.
            val r = model.backend.home.addRoom(homeId, kind, label)
            // Re-check after the await: the request scope or the selected
            // home may have changed meanwhile, and then the new room is
            // neither added to the list nor selected.
            if (
                model.finalLocationScopeCurrent(requestScope) &&
                model.finalJobLocation.selectedHomeId == homeId
            ) {
                model.finalJobLocation =
                    model.finalJobLocation.copy(rooms = model.finalJobLocation.rooms + r, loadingRooms = false)
                // Selected only after the room has been appended to the list.
                model.pickFinalJobLocation(r.id)
            }
        }
    }
}
