/*
 * Runs one home-pin move, paired with a wilayat suggestion, under a shared mutex, then reports the
 * outcome through onDone. The same currency check, isMoveHomePinWithWilayatCurrent, gates the
 * write inside the lock and runs again after it. So a move that was superseded meanwhile reports
 * false and does not trigger a reload.
 */
package om.tikram.app.flow

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import om.tikram.app.data.model.Home
import om.tikram.app.feature.feedback.FeedbackTrail
import om.tikram.app.feature.places.MapPin

internal suspend fun FlowModel.moveHomePinWithWilayatJob(
    moveLock: Mutex,
    onDone: (Boolean) -> Unit,
    contextKey: String,
    epoch: Int,
    account: String,
    origin: String,
    generation: Long,
    authority: SavedHomesAuthority,
    homeId: String,
    moveVersion: Long,
    suggestionResolver: suspend () -> LocalizedWilayatSuggestion,
    suggestion: WilayatSuggestion,
    observedHome: Home,
    pin: MapPin,
) {
    // Only the wrote callback sets this. It stays false when the check fails or nothing was
    // written, and onDone then gets false.
    var wrotePin = false
    try {
        moveLock.withLock {
            if (isMoveHomePinWithWilayatCurrent(epoch, account, origin, generation, contextKey, authority, homeId, moveVersion)) {
                backend.ask.withRequestContext(contextKey) {
                    moveHomePinWithWilayat(
                        requestGeneration = generation,
                        resolveSuggestion = suggestionResolver,
                        preview = suggestion,
                        contextHome = observedHome,
                        homeId = homeId,
                        pin = pin,
                        source = origin,
                        wrote = { wrotePin = true },
                        epoch = epoch,
                        account = account,
                        contextKey = contextKey,
                        authority = authority,
                        expectedMoveVersion = moveVersion,
                    )
                }
            }
        }
        if (wrotePin && isMoveHomePinWithWilayatCurrent(epoch, account, origin, generation, contextKey, authority, homeId, moveVersion)) {
            // Bumping reloadTick signals a reload only after a write for a move that is still
            // current.
            reloadTick++
            onDone(true)
        } else {
            onDone(false)
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as an error.
        throw e
    } catch (e: Exception) {
        // A failure from a stale move is dropped silently. Only a current move logs the error and
        // shows it.
        if (!isMoveHomePinWithWilayatCurrent(epoch, account, origin, generation, contextKey, authority, homeId, moveVersion)) {
            onDone(false); return
        }
        FeedbackTrail.error(e); showError(e); onDone(false)
    }
}
