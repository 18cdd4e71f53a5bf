/*
 * Fetches the current household from the home backend, for use only within this file.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Household

private suspend fun FlowModel.householdLookup(): Household = backend.home.household()
