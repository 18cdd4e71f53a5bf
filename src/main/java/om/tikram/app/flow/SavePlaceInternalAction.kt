package om.tikram.app.flow

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.Household
import om.tikram.app.feature.feedback.FeedbackTrail
import om.tikram.app.feature.places.MapPin

/** The single shared place-add journey */
internal class SavePlaceInternalAction(
    private val origin: String?,
    private val model: FlowModel,
    private val authGeneration: Long,
    private val authority: SavedHomesAuthority?,
    private val account: String?,
    private val onDone: (ok: Boolean) -> Unit,
    private val epoch: Int,
    private val requestContextKey: String,
    private val name: String, private val wilayat: String?,
    private val businessName: String?, private val businessType: String?,
    private val area: String?,
    private val address: String, private val building: String?, private val flat: String?,
    private val access: String?, private val pin: MapPin?, private val makeDefault: Boolean,
    private val homeType: String,
    private val lat: Double?, private val lng: Double?, private val kind: String,
    private val writeOwnerToken: Long,
) {
    /**
     * Each suspension is followed by a current() check, so a save that outlives its account, epoch
     * or authority ends through abandon() without touching newer state.
     */
    suspend operator fun invoke() {
        var target: String? = origin
        var attemptedCreate = false
        // A save stays live only while its scope still matches and, when an authority was given,
        // that authority is still current.
        fun current() = model.placesWriteCurrentScoped(
            epoch, account, origin, authGeneration, requestContextKey
        ) && (authority == null || model.savedHomesAuthorityIsCurrent(authority))
        fun abandon() {
            // Only clear the busy state while this save's context and session still own it.
            if (
                model.placesCurrent(epoch) &&
                model.backend.session.state.value.authGeneration == authGeneration
            ) model.placesSaving = false
            onDone(false)
        }
        try {
            // Read the remote household first; only look it up when the read found none.
            var household = readHousehold(model, authGeneration, requestContextKey, ::current)
            if (!current()) return abandon()
            household = household
                ?: model.backend.ask.withAuthGeneration(authGeneration) {
                    model.savePlaceHousehold(requestContextKey, ::current, name)
                }
            if (!current()) return abandon()
            // Recorded before the checks below, so a failure during the create can still be
            // remembered against this household.
            target = household.id
            // The household must still match the origin and the trusted authority.
            if (
                origin != null && household.id != origin ||
                authority != null && household.id != authority.householdId
            ) return abandon()
            // An earlier create with an unknown outcome for this user and household
            // stays terminal, so no second identical row is created.
            if (
                model.uncertainPlaceCreateUserId == account &&
                model.uncertainPlaceCreateHouseholdId == household.id
            ) {
                // Unlike abandon(), this clears the busy state without checking ownership and
                // shows a failure.
                model.placesSaving = false
                model.placesFailed = true
                return onDone(false)
            }
            // Taken from the household read before the create, so first-place rules apply to the
            // homes that already existed.
            val firstHome = household.homes.isEmpty()
            val createAttempted = Ref.BooleanRef()
            try {
                model.backend.ask.withAuthGeneration(authGeneration) {
                    // Checked again inside the auth scope, since the context may have moved on while
                    // entering it; returning here skips the create.
                    if (!current()) return@withAuthGeneration
                    model.savePlaceWithRequestContext(
                        requestContextKey, ::current, createAttempted, wilayat, businessName, businessType,
                        area.orEmpty(), address, building.orEmpty(), flat.orEmpty(), access.orEmpty(), pin,
                        firstHome, makeDefault, name, homeType, lat, lng, kind, origin, household,
                    )
                }
            } finally {
                // Marked before the request can reach the server (savePlaceWithRequestContext).
                attemptedCreate = createAttempted.element
            }
            if (!current()) return abandon()
            // The read occurrence begins before the re-read so the publish below is matched to it;
            // getting no occurrence abandons the save.
            val readOccurrence = authority?.let {
                model.beginSavedHomesRead(it, true)
                    ?: return abandon()
            }
            val refreshed = readHousehold(model, authGeneration, requestContextKey, ::current)
            if (!current()) return abandon()
            if (authority != null) {
                val authoritative = refreshed
                    ?.takeIf { it.id == authority.householdId }
                    ?: return abandon()
                // Publish the freshly read homes under the read occurrence begun above.
                if (!model.publishSavedHomes(
                        authority,
                        authoritative.homes,
                        requireNotNull(readOccurrence),
                    )
                ) return abandon()
            }
            // A newer write started meanwhile owns the saving flag, so only the owner clears it.
            if (model.placesWriteOwnerToken == writeOwnerToken) model.placesSaving = false
            onDone(true)
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so it is neither logged nor reported through onDone.
            throw error
        } catch (error: Exception) {
            FeedbackTrail.error(error)
            // Only these explicit refusals prove that no write was accepted.
            val provenCreateRefusal = error is TikramApiException &&
                error.status in setOf(400, 403, 409, 422)
            // A create that may have reached the server is remembered for this
            // user and household.
            if (
                attemptedCreate &&
                !provenCreateRefusal &&
                account != null &&
                target != null
            ) {
                model.uncertainPlaceCreateUserId = account
                model.uncertainPlaceCreateHouseholdId = target
            }
            // Shared flags change only while this save is still current; onDone(false) is called
            // either way.
            if (current()) {
                model.placesSaving = false
                // Offline and failed are exclusive: an offline error shows offline, and any other
                // error shows failed.
                model.placesOffline = isOffline(error)
                model.placesFailed = !model.placesOffline
            }
            onDone(false)
        }
    }

}

private suspend fun readHousehold(
    model: FlowModel,
    authGeneration: Long,
    requestContextKey: String,
    current: () -> Boolean,
): Household? = model.backend.ask.withAuthGeneration(authGeneration) {
    model.readHousehold(requestContextKey, current)
}
