package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Reads the household's saved places for the active customer context. A reply that lands after
 * the account or context moved ([placesEpoch], the saved-homes authority) is dropped.
 */
fun FlowModel.refreshPlaces() {
    val authority = currentSavedHomesAuthority() ?: return
    val epoch = placesEpoch
    scope.launch {
        try {
            val homes = backend.ask.withAuthGeneration(authority.authGeneration) { backend.home.household().homes }
            if (epoch == placesEpoch && savedHomesAuthorityIsCurrent(authority)) savedHomes = homes
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The places keep what they showed; the next visit reads again.
        }
    }
}

/** Drops the places of the context left behind; a read still running for it is ignored. */
fun FlowModel.clearPlaces() {
    placesEpoch++
    savedHomes = emptyList()
}
