/*
 * Opens a home's request thread only when the caller check, the home scope and the same stored
 * binding all hold; otherwise returns null.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.ChatThread

private suspend fun FlowModel.requestThreadScoped(current: () -> Boolean, binding: FlowModel.RequestHomeBinding, homeId: String): ChatThread? =
    if (current() && isRequestHomeScopeCurrent(binding) && requestHomeBinding === binding) backend.ask.openRequestThread(homeId) else null
