/*
 * Reads the household as a no-argument suspend function and wraps it with the binding string in a
 * Fetched marked true.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Household
import om.tikram.app.data.net.Fetched

internal class CancellationHouseholdRead(
    private val model: FlowModel,
    private val generation: Long,
    private val binding: String,
    private val requestContext: String,
) : suspend () -> Fetched<ScopedCancellationValue<Household?>> {
    override suspend operator fun invoke(): Fetched<ScopedCancellationValue<Household?>> {
        val household =
            model.backend.ask.withAuthGeneration(generation) {
                model.backend.ask.withRequestContext(requestContext) {
                    model.backend.home.household()
                }
            }
        return Fetched(
            ScopedCancellationValue(binding, household),
            true,
        )
    }
}
