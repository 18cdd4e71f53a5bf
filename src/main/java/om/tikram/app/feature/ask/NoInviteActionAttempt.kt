/*
 * Models a user action on a no-invite card: keep-waiting and close each carry an expiry attempt
 * and wait id, while try-again carries a separate attempt type.
 */
package om.tikram.app.feature.ask

import om.tikram.app.data.model.NoInviteExpiryAttempt
import om.tikram.app.data.model.NoInviteTryAgainAttempt

sealed interface NoInviteActionAttempt {
    data class KeepWaiting(
        val value: NoInviteExpiryAttempt,
        val waitId: String,
    ) : NoInviteActionAttempt

    data class Close(
        val value: NoInviteExpiryAttempt,
        val waitId: String,
    ) : NoInviteActionAttempt

    data class TryAgain(
        val value: NoInviteTryAgainAttempt,
    ) : NoInviteActionAttempt
}
