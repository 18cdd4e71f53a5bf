package om.tikram.app.navigation

import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.questionConversationRoute
import om.tikram.app.navigation.MainFlow.SELFTEST

/**
 * Closes the equipment photo sheet when the route is neither a question conversation route
 * nor the self-test.
 */
internal fun closeEquipmentPhotoOnRoute(route: String?, model: FlowModel) {
    // A null route leaves the sheet as it is, and the self-test route keeps it open.
    if (route != null && !questionConversationRoute(model, route) && route != SELFTEST) model.equipmentPhotoOpen = false
}
