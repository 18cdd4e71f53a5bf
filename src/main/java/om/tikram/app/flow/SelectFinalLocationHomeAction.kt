/*
 * Loads rooms for a newly selected final-location home under the request scope's auth generation.
 */
package om.tikram.app.flow

internal class SelectFinalLocationHomeAction(
    private val model: FlowModel,
    private val requestScope: FinalLocationRequestScope,
    private val homeId: String,
    private val roomLoadToken: Long,
) {
    suspend fun run() {
        // The load itself discards the rooms if the request, token or selected home changed.
        model.backend.ask.withAuthGeneration(requestScope.authGeneration) {
            LoadHomeRoomsAction(model, homeId, requestScope, roomLoadToken).run()
        }
    }
}
