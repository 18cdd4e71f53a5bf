package om.tikram.app.flow

import om.tikram.app.data.model.Household

internal suspend fun FlowModel.readHousehold(
    requestContextKey: String,
    current: () -> Boolean,
): Household {
    // Checked inside the block, so a changed identity throws before the household is fetched.
    return backend.ask.withRequestContext(requestContextKey) {
        // Stop if the caller's identity is no longer the current one.
        if (!current()) {
            throw om.tikram.app.data.net.AuthIdentityChangedException()
        }
        backend.home.household()
    }
}
