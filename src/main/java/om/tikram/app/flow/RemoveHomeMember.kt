/*
 * Removes one member, by id, from the given home via the backend.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Home

suspend fun removeHomeMember(model: FlowModel, home: Home, id: String) {
    model.backend.home.removeHomeMember(home.id, id)
}
