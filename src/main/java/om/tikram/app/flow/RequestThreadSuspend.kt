/*
 * Fetches the household thread, or returns null when the binding is stale.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.ChatThread

internal suspend fun FlowModel.requestHouseholdThread(
    current: () -> Boolean,
    exactBinding: FlowModel.RequestHomeBinding,
): ChatThread? {
    // The !== check requires the very same binding object, not merely an equal one.
    return if (!current() || !isRequestHomeScopeCurrent(exactBinding) || requestHomeBinding !== exactBinding) {
        null
    } else {
        backend.ask.householdThread()
    }
}
