package om.tikram.app.flow

import om.tikram.app.data.model.Home

/**
 * Loads the first home of the current household for the Me → Home route, or null when there is none.
 */
internal class MeHomeResultLoader(private val model: FlowModel) {
    /**
     * A missing household, a missing homes list and an empty list all give null.
     */
    suspend operator fun invoke(): Home? = model.backend.home.household()?.homes?.firstOrNull()
}
