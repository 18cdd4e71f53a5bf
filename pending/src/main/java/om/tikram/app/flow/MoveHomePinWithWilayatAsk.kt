/*
 * Moves a saved home's map pin on the backend and, when a wilayat suggestion still applies, fills
 * in the home's place in the same patch. The work runs inside the backend's auth-generation scope.
 * moveHomePinWithWilayatCurrent is checked again after each suspending step, so a move that has
 * become stale returns without writing. The flow resolves a suggestion, reads the stored home to
 * compare with the observed one, builds an optional place patch, sends the update and then sets
 * wrotePin.
 */
package om.tikram.app.flow

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomePatchIn
import om.tikram.app.feature.onboarding.homeWhere
import om.tikram.app.feature.places.MapPin

/**
 * wrotePin is set only after a successful updateHome call, so it stays untouched on any early
 * return or thrown error.
 */
internal suspend fun FlowModel.moveHomePinWithWilayatAsk(
    generation: Long,
    suggestionResolver: (suspend () -> LocalizedWilayatSuggestion?)?,
    suggestion: WilayatSuggestion?,
    observedHome: Home?,
    homeId: String,
    pin: MapPin,
    origin: String,
    wrotePin: Ref.BooleanRef,
    epoch: Int,
    account: String,
    contextKey: String,
    authority: SavedHomesAuthority,
    moveVersion: Long,
) {
    backend.ask.withAuthGeneration(
        generation = generation,
    ) {
        // The first check runs before the resolver or any backend read is started.
        if (
            !moveHomePinWithWilayatCurrent(epoch,
                account,
                origin,
                generation,
                contextKey,
                authority,
                homeId,
                moveVersion,)
        ) {
            return@withAuthGeneration
        }
        val suggestionResolution =
            suggestionResolver?.let {
                // Any resolver failure except cancellation becomes null, which makes the code fall
                // back to the suggestion that was passed in. Cancellation is rethrown so the
                // coroutine can still be cancelled.
                try {
                    it()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    null
                }
            }
        // A resolved suggestion only counts while the UI language is unchanged.
        val submittedSuggestion =
            if (suggestionResolution != null) {
                suggestionResolution.suggestion?.takeIf {
                    suggestionResolution.language == language
                }
            } else {
                suggestion
            }
        // The resolver may have suspended, so the move is checked again before reading the
        // backend.
        if (
            !moveHomePinWithWilayatCurrent(epoch,
                account,
                origin,
                generation,
                contextKey,
                authority,
                homeId,
                moveVersion,)
        ) {
            return@withAuthGeneration
        }
        val resolvedSuggestion = submittedSuggestion
        // The stored home is read only when there is a suggestion and the observed home is this
        // home. A household whose id differs from origin gives null, which blocks the place fill.
        val authoritativeHome =
            if (resolvedSuggestion != null && observedHome?.id == homeId) {
                backend.home.household()
                    ?.takeIf { it.id == origin }
                    ?.homes
                    ?.firstOrNull { it.id == homeId }
            } else {
                null
            }
        // Checked again after the household read has suspended.
        if (
            !moveHomePinWithWilayatCurrent(epoch,
                account,
                origin,
                generation,
                contextKey,
                authority,
                homeId,
                moveVersion,)
        ) {
            return@withAuthGeneration
        }
        // The place is only filled in when the stored home is unchanged, has no area yet,
        // and its wilayat is either unset or matches the suggestion.
        val pinUnresolved =
            resolvedSuggestion != null &&
                (suggestionResolution == null || suggestionResolution.language == language) &&
                (observedHome?.let { home ->
                    home.id == homeId &&
                        authoritativeHome != null &&
                        authoritativeHome.wilayat == home.wilayat &&
                        authoritativeHome.area == home.area &&
                        home.area.isNullOrBlank() &&
                        authoritativeHome.area.isNullOrBlank() &&
                        (authoritativeHome.wilayat.isNullOrBlank() ||
                            sameWilayatSuggestion(authoritativeHome.wilayat, resolvedSuggestion))
                } ?: false)
        // This is null unless every condition in pinUnresolved holds, which means the pin alone is
        // written.
        val confirmedSuggestion =
            resolvedSuggestion?.takeIf {
                pinUnresolved
            }
        // If the stored wilayat is blank, both wilayat and area are patched. For example, wilayat
        // "other" with a 70-character town drops the town, and area becomes "".
        val resolvedPlace =
            if (confirmedSuggestion != null && authoritativeHome?.wilayat.isNullOrBlank()) {
                val where =
                    homeWhere(
                        wilayat = confirmedSuggestion.wilayat,
                        detail = confirmedSuggestion.area,
                    )
                val town =
                    confirmedSuggestion.town
                        .takeIf { it.isNotBlank() && it.length <= 60 }
                HomePatchIn(
                    wilayat = where.first,
                    area = (if (confirmedSuggestion.wilayat == "other" || town != null) town else where.second) ?: "",
                )
            } else if (confirmedSuggestion != null) {
                val detail =
                    if (confirmedSuggestion.wilayat == "other") {
                        confirmedSuggestion.town
                    } else {
                        confirmedSuggestion.area
                    }.takeIf { it.isNotBlank() && it.length <= 60 }
                detail?.let { HomePatchIn(area = it) }
            } else {
                null
            }
        // This last check sits immediately before the write.
        if (
            !moveHomePinWithWilayatCurrent(epoch,
                account,
                origin,
                generation,
                contextKey,
                authority,
                homeId,
                moveVersion,)
        ) {
            return@withAuthGeneration
        }
        // The coordinates are always sent. wilayat and area are null when no place was resolved.
        backend.home.updateHome(
            homeId = homeId,
            body =
                HomePatchIn(
                    wilayat = resolvedPlace?.wilayat,
                    area = resolvedPlace?.area,
                    lat = pin.lat,
                    lng = pin.lng,
                    accuracyM = pin.accuracyM,
                ),
            epoch = origin,
        )
        wrotePin.element = true
    }
}
