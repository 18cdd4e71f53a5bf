package om.tikram.app.flow

import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.net.AuthIdentityChangedException

/** Write the history use only while the caller's identity is still current. */
internal class SaveHistoryUseCall(
    private val current: () -> Boolean,
    private val model: FlowModel,
    private val next: HomeHistoryUse,
) {
    suspend fun run(): HomeHistoryUse {
        // Fails before the write when the caller's identity is no longer current.
        if (!current()) throw AuthIdentityChangedException()
        return model.backend.home.saveHistoryUse(next)
    }
}
