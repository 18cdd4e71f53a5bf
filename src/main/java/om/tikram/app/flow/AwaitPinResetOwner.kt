/*
 * Polls a PIN reset ticket while the epoch still matches and the gate stays on the owner-wait
 * step. Each read is stored, and any status other than factor_pending is handed on.
 */
package om.tikram.app.flow

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.repo.Polling
import om.tikram.app.feature.onboarding.PinResetFactor
import om.tikram.app.feature.onboarding.PinResetStep

/** Polls the PIN reset while it waits for the household owner, backing off after failures. */
internal suspend fun FlowModel.awaitPinResetOwner(epoch: Long, id: String) {
    var failures = 0
    while (epoch == pinResetEpoch && pinResetGate.step == PinResetStep.OwnerWait) {
        // The first poll, and each poll after a success, waits pinResetPollMs. After n failures in
        // a row it waits Polling.backoffMs(n).
        delay(if (failures == 0) pinResetPollMs else Polling.backoffMs(failures))
        if (epoch != pinResetEpoch) return
        try {
            val read = backend.pinResets.get(id)
            failures = 0
            // Rechecked after the suspending read, so a superseded reset never stores a ticket.
            if (epoch != pinResetEpoch) return
            pinResetTicket = read
            if (read.status != "factor_pending") {
                notePinResetTicket(read, PinResetFactor.HouseholdOwner)
                return
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (changed: AuthIdentityChangedException) {
            // An identity change ends polling without reporting a failure.
            return
        } catch (failed: Exception) {
            // Client errors other than 429 are final. A 429, a 5xx or a non-API error is counted
            // and retried.
            if (failed is TikramApiException && failed.status in 400..499 && failed.status != 429) {
                pinResetFailed(failed)
                return
            }
            failures += 1
        }
    }
}
