package om.tikram.app.flow

import om.tikram.app.data.model.Home

/**
 * Loads the first home of the current household for the Me route, or null when there is none.
 */
internal class MeRouteHomeLoader(private val model: FlowModel) {
    /**
     * Gives null when there is no household, no homes list or no homes.
     */
    suspend operator fun invoke(): Home? = model.backend.home.household()?.homes?.firstOrNull()
}
