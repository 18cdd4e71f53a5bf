/*
 * A /me result tagged with the scope and reload tick it was taken for.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.ProMe
import om.tikram.app.feature.roles.ProMeStatusScope

data class ProMeReceipt(
    val scope: ProMeStatusScope,
    val reloadTick: Int,
    val me: ProMe,
)
