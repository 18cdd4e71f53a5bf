/*
 * Suspending calls that each take the same authority value: one fetches round detail, and three
 * act on a no-invite wait and return the resulting invite round.
 */
package om.tikram.app.feature.ask

import om.tikram.app.data.model.CustomerRoundDetail
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.NoInviteExpiryAttempt
import om.tikram.app.data.model.NoInviteTryAgainAttempt

interface NoInviteCardOperations {
    suspend fun detail(authority: NoInviteCardAuthority): CustomerRoundDetail
    /**
     * keepWaiting and close have identical parameters, both naming a wait by id plus an expiry
     * attempt; tryAgain takes no wait id.
     */
    suspend fun keepWaiting(
        authority: NoInviteCardAuthority,
        waitId: String,
        attempt: NoInviteExpiryAttempt
    ): InviteRound
    suspend fun close(
        authority: NoInviteCardAuthority,
        waitId: String,
        attempt: NoInviteExpiryAttempt
    ): InviteRound
    suspend fun tryAgain(
        authority: NoInviteCardAuthority,
        attempt: NoInviteTryAgainAttempt
    ): InviteRound
}
