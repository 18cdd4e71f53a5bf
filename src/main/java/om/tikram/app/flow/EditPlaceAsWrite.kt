/*
 * Runs an edit-place-as save in a coroutine on the model's scope and checks currentWriteScope
 * before the write, after it, and after refreshing the household, so a save that outlives its
 * account, auth generation or editor publishes nothing. After the write succeeds it claims a
 * saved-homes read, fetches the household again and publishes that household's homes. Every exit
 * releases placesSaving only when this call still owns it through writeOwnerToken. Errors become
 * placesPublicPinError values and may trigger refreshPlaces.
 */
package om.tikram.app.flow

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.placeChanged
import om.tikram.app.data.model.publicPinTooFar
import om.tikram.app.feature.feedback.FeedbackTrail
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.places.PublicPinEditorProjection
import om.tikram.app.feature.places.PublicPinEditorScope
import om.tikram.app.feature.places.PublicPinSaveChoice
import om.tikram.app.flow.FlowModel.PublicPinSaveError
import om.tikram.app.flow.FlowModel.PublicPinSnapshotChangedException

internal fun FlowModel.runEditPlaceAsWrite(
    publicMutation: Boolean,
    editorStillCurrent: (() -> Boolean)?,
    onDone: (Boolean) -> Unit,
    authGeneration: Long,
    savedHomesAuthority: SavedHomesAuthority,
    writeOwnerToken: Long,
    epoch: Int,
    account: String?,
    origin: String?,
    requestContextKey: String,
    expectedPublicScope: PublicPinEditorScope?,
    homeId: String,
    publicProjectionCheck: Boolean,
    expectedPublicProjection: PublicPinEditorProjection?,
    publicPinChoice: PublicPinSaveChoice,
    area: String,
    address: String?,
    building: String?,
    flat: String?,
    homeType: String?,
    wilayat: String?,
    businessName: String?,
    businessType: String?,
    access: String?,
    pinChanged: Boolean,
    replacementPin: MapPin?,
    name: String,
    kind: String,
) {
    // Checks the write scope both before and after the household request, so a response that
    // arrives after the scope changed, or that belongs to a household other than origin, gives
    // null instead of stale homes.
    suspend fun fetchFreshHousehold(): Household? =
        backend.ask.withRequestContext(requestContextKey) {
            if (
                !currentWriteScope(
                    epoch,
                    account,
                    origin,
                    authGeneration,
                    requestContextKey,
                    savedHomesAuthority,
                    expectedPublicScope,
                    homeId,
                    editorStillCurrent,
                )
            ) {
                null
            } else {
                backend.home.household()
                    .takeIf {
                        currentWriteScope(
                            epoch,
                            account,
                            origin,
                            authGeneration,
                            requestContextKey,
                            savedHomesAuthority,
                            expectedPublicScope,
                            homeId,
                            editorStillCurrent,
                        ) &&
                            it.id == origin
                    }
            }
        }

    // placesSaving is cleared only while writeOwnerToken still matches, so a newer save that took
    // over the token keeps its own saving flag.
    fun clearOwnedPublicWrite() {
        if (placesWriteOwnerToken == writeOwnerToken && placesSaving) placesSaving = false
    }

    scope.launch {
        try {
            // Gate before sending: the scope may already have changed between the caller capturing
            // these values and the coroutine starting.
            val beforeWrite = currentWriteScope(
                epoch,
                account,
                origin,
                authGeneration,
                requestContextKey,
                savedHomesAuthority,
                expectedPublicScope,
                homeId,
                editorStillCurrent,
            )
            if (!beforeWrite) {
                clearOwnedPublicWrite()
                // editorStillCurrent?.invoke() != false holds for a null callback as well as for
                // true, so a non-public save with no editor check still gets onDone(false); public
                // mutations never get it on these early exits.
                if (!publicMutation && editorStillCurrent?.invoke() != false) onDone(false)
                return@launch
            }
            // Null text fields are sent as empty strings, and a missing editor callback counts as
            // always current; editPlaceAsRequest returns a function, which the trailing ()
            // invokes.
            backend.ask.withAuthGeneration(authGeneration) {
                // One request serves both: with publicProjectionCheck it re-reads the public pin
                // first and refuses the save when it moved.
                editPlaceAsRequest(
                    requestContextKey = requestContextKey,
                    publicProjectionCheck = publicProjectionCheck,
                    homeId = homeId,
                    origin = origin.orEmpty(),
                    expectedPublicProjection = expectedPublicProjection,
                    publicPinChoice = publicPinChoice,
                    area = area,
                    address = address.orEmpty(),
                    building = building.orEmpty(),
                    flat = flat.orEmpty(),
                    homeType = homeType,
                    wilayat = wilayat,
                    businessName = businessName,
                    businessType = businessType,
                    access = access.orEmpty(),
                    pinChanged = pinChanged,
                    replacementPin = replacementPin,
                    name = name,
                    kind = kind,
                    epoch = epoch,
                    account = account.orEmpty(),
                    authGeneration = authGeneration,
                    savedHomesAuthority = savedHomesAuthority,
                    expectedPublicScope = expectedPublicScope,
                    editorStillCurrent = editorStillCurrent ?: { true },
                )()
            }
            // Second gate: the write has landed, but the local list is refreshed only if the same
            // scope is still in force.
            val finalWriteStillCurrent = currentWriteScope(
                epoch,
                account,
                origin,
                authGeneration,
                requestContextKey,
                savedHomesAuthority,
                expectedPublicScope,
                homeId,
                editorStillCurrent,
            )
            if (!finalWriteStillCurrent) {
                clearOwnedPublicWrite()
                if (!publicMutation && editorStillCurrent?.invoke() != false) onDone(false)
                return@launch
            }
            // claimSnapshot = true asks for a read slot, and a null result ends the save as failed
            // even though the server write already succeeded.
            val readOccurrence = beginSavedHomesRead(savedHomesAuthority, claimSnapshot = true)
            if (readOccurrence == null) {
                clearOwnedPublicWrite()
                if (!publicMutation && editorStillCurrent?.invoke() != false) onDone(false)
                return@launch
            }
            // The origin check repeats the one inside fetchFreshHousehold, so any household other
            // than origin is treated as missing.
            val freshHousehold = backend.ask.withAuthGeneration(authGeneration) { fetchFreshHousehold() }
                ?.takeIf { it.id == origin }
            val refreshStillCurrent = currentWriteScope(
                epoch,
                account,
                origin,
                authGeneration,
                requestContextKey,
                savedHomesAuthority,
                expectedPublicScope,
                homeId,
                editorStillCurrent,
            )
            if (!refreshStillCurrent || freshHousehold == null) {
                clearOwnedPublicWrite()
                if (!publicMutation && editorStillCurrent?.invoke() != false) onDone(false)
                return@launch
            }
            // publishSavedHomes receives the claimed readOccurrence, and a false result is handled
            // like a lost scope.
            if (!publishSavedHomes(savedHomesAuthority, freshHousehold.homes, readOccurrence)) {
                clearOwnedPublicWrite()
                if (!publicMutation && editorStillCurrent?.invoke() != false) onDone(false)
                return@launch
            }
            clearOwnedPublicWrite()
            // Success calls onDone(true) whether or not this was a public mutation.
            onDone(true)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported as a failed
            // save.
            throw cancelled
        } catch (error: Exception) {
            // Unless the scope still holds, the error is neither logged, mapped to a pin error nor
            // reported to onDone.
            val publicOwner = currentWriteScope(
                epoch,
                account,
                origin,
                authGeneration,
                requestContextKey,
                savedHomesAuthority,
                expectedPublicScope,
                homeId,
                editorStillCurrent,
            )
            if (publicOwner) FeedbackTrail.error(error)
            var shouldRefreshProjection = false
            if (publicOwner) when (error) {
                is TikramApiException -> {
                    // TooFar carries the allowed maximum and the measured distance. placeChanged
                    // is checked next, so when both apply, PlaceChanged is the error that remains.
                    error.publicPinTooFar()?.let {
                        placesPublicPinError = PublicPinSaveError.TooFar(
                            it.maxM,
                            it.distanceM,
                        )
                    }
                    if (error.placeChanged()) {
                        placesPublicPinError = PublicPinSaveError.PlaceChanged
                        shouldRefreshProjection = true
                    }
                }

                is PublicPinSnapshotChangedException -> {
                    placesPublicPinError = PublicPinSaveError.PlaceChanged
                    shouldRefreshProjection = true
                }

                else -> Unit
            }
            // Only the current owner of the save updates the status flags, so a stale failure
            // cannot overwrite a newer save's state.
            if (placesWriteOwnerToken == writeOwnerToken && placesSaving) {
                placesSaving = false
                if (publicOwner) {
                    // Exactly one of placesOffline and placesFailed ends up true, depending on
                    // isOffline(error).
                    placesOffline = isOffline(error); placesFailed = !placesOffline
                }
            }
            // A changed public pin reloads places so that the editor's next attempt starts from
            // the current projection.
            if (shouldRefreshProjection && publicOwner) refreshPlaces()
            // Unlike the early exits, this path ignores publicMutation and calls onDone(false) for
            // any save whose scope is still current.
            if (publicOwner)
                onDone(false)
        }
    }
}
