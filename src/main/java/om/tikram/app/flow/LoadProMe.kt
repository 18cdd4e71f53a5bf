/*
 * Loads the ProMe record with a single call to the backend's pro API.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.ProMe

suspend fun loadProMe(model: FlowModel): ProMe = model.backend.pro.proMe()
