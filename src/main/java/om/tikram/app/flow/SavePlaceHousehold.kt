package om.tikram.app.flow

import om.tikram.app.data.model.Household

internal suspend fun FlowModel.savePlaceHousehold(
    requestContextKey: String,
    current: () -> Boolean,
    name: String,
): Household {
    // current() is checked inside this block, so a changed identity throws before any rename
    // request.
    return backend.ask.withRequestContext(requestContextKey) {
        // Stop if the caller's identity is no longer the current one.
        if (!current()) {
            throw om.tikram.app.data.net.AuthIdentityChangedException()
        }
        backend.home.createHousehold(name)
    }
}
