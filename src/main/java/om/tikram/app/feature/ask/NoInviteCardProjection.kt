/*
 * Wraps a single no-invite wait as the data a card displays.
 */
package om.tikram.app.feature.ask

import om.tikram.app.data.model.NoInviteWait

data class NoInviteCardProjection(
    val wait: NoInviteWait
)
