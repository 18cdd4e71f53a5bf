package om.tikram.app.flow

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeCreateIn
import om.tikram.app.data.model.HomePatchIn
import om.tikram.app.feature.onboarding.HomeError
import om.tikram.app.feature.onboarding.OTHER_WILAYAT
import om.tikram.app.feature.onboarding.homeWhere
import om.tikram.app.feature.onboarding.validHomeLabel
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.places.preferredHome

/** The user picks a wilayat chip; the field is theirs from now on. */
fun FlowModel.editHomeWilayat(wilayat: String?) {
    homeWilayat = wilayat
    homeError = null
    homeDraftVersion++
}

fun FlowModel.editHomeArea(area: String) {
    homeArea = area
    homeError = null
    homeDraftVersion++
}

fun FlowModel.editHomeTown(town: String) {
    homeTown = town
    homeError = null
    homeDraftVersion++
}

/** Drops any pin suggestion still on its way; its reply no longer lands. */
fun FlowModel.invalidateHomePinSuggestion() {
    homePinTicket = null
}

/** Removes the pin and whatever autofill wrote from it that the user has not changed since. */
fun FlowModel.clearHomePin() {
    homePin = null
    invalidateHomePinSuggestion()
    applyHomeAutofill(homeWilayatAutofill(homeFields(), null))
}

/** Snapshot of what a pin suggestion for [pin] depends on now. */
internal fun FlowModel.homePinTicketFor(pin: MapPin): HomePinSuggestionTicket {
    val state = backend.session.state.value
    return HomePinSuggestionTicket(
        pin = pin,
        selectionVersion = backend.contexts.selectionVersion,
        draftVersion = homeDraftVersion,
        placesEpoch = placesEpoch,
        signedIn = state.signedIn,
        userId = state.userId,
        verifiedUserId = state.verifiedUserId,
        authGeneration = state.authGeneration,
        contextKey = backend.contexts.active.value?.key,
        contextSelectionVersion = backend.contexts.selectionChanges?.value ?: backend.contexts.selectionVersion,
        language = language,
    )
}

/** Sets the home pin and returns the ticket its wilayat suggestion must still match to land. */
internal fun FlowModel.chooseHomePinForSuggestion(pin: MapPin): HomePinSuggestionTicket? {
    homePin = pin
    homeError = null
    return homePinTicketFor(pin).also { homePinTicket = it }
}

/**
 * Lands a wilayat suggestion for the pin of [ticket]: only while nothing it was asked under has
 * moved (pin, form edits, account, context, language), and only into fields that are empty or
 * still as autofill left them.
 */
internal fun FlowModel.suggestHomeWilayat(ticket: HomePinSuggestionTicket, localized: LocalizedWilayatSuggestion) {
    if (homePinTicket != ticket || homePinTicketFor(ticket.pin) != ticket) return
    if (localized.language != language) return
    homePinTicket = null
    applyHomeAutofill(homeWilayatAutofill(homeFields(), localized.suggestion))
}

/** The home form as the autofill rules read it. */
internal fun FlowModel.homeFields() = HomeLocationFields(
    homeWilayat, homeArea, homeTown, homeWilayatAutomatic, homeTownAutomatic, homeAreaAutomatic,
)

private fun FlowModel.applyHomeAutofill(result: WilayatAutofillResult) {
    homeWilayat = result.wilayat
    homeArea = result.area
    homeTown = result.town
    homeWilayatAutomatic = result.automatic
    homeTownAutomatic = result.automaticTown
    homeAreaAutomatic = result.automaticArea
}

/** The home location fields with what autofill last wrote into each. */
internal data class HomeLocationFields(
    val wilayat: String?,
    val area: String,
    val town: String,
    val automaticWilayat: AutomaticWilayatSelection?,
    val automaticTown: AutomaticTownSelection?,
    val automaticArea: AutomaticAreaSelection?,
)

/**
 * The home form after a wilayat suggestion (null: none for the pin). A field counts as automatic
 * only while it still equals what autofill wrote; the user's own entries are never overwritten,
 * and no suggestion clears only what is still automatic.
 */
internal fun homeWilayatAutofill(current: HomeLocationFields, suggestion: WilayatSuggestion?): WilayatAutofillResult {
    val wilayatAutomatic = current.automaticWilayat != null && current.wilayat == current.automaticWilayat.wilayat
    val areaAutomatic = current.automaticArea != null && current.area == current.automaticArea.area
    val townAutomatic = current.automaticTown != null && current.town == current.automaticTown.town
    if (suggestion == null) {
        return WilayatAutofillResult(
            wilayat = if (wilayatAutomatic) null else current.wilayat,
            area = if (areaAutomatic) "" else current.area,
            automatic = null,
            town = if (townAutomatic) "" else current.town,
        )
    }
    val fillWilayat = current.wilayat == null || wilayatAutomatic
    val wilayat = if (fillWilayat) suggestion.wilayat else current.wilayat
    // The area and town follow the wilayat they were found in; under another wilayat they stay.
    val sameWilayat = wilayat == suggestion.wilayat
    val fillArea = sameWilayat && suggestion.area.isNotBlank() && (current.area.isBlank() || areaAutomatic)
    val fillTown = sameWilayat && suggestion.town.isNotBlank() && (current.town.isBlank() || townAutomatic)
    val area = when {
        fillArea -> suggestion.area
        areaAutomatic -> ""
        else -> current.area
    }
    val town = when {
        fillTown -> suggestion.town
        townAutomatic -> ""
        else -> current.town
    }
    return WilayatAutofillResult(
        wilayat = wilayat,
        area = area,
        automatic = if (fillWilayat) AutomaticWilayatSelection(suggestion.wilayat, suggestion.area, suggestion.town) else null,
        town = town,
        automaticTown = if (fillTown) AutomaticTownSelection(suggestion.wilayat, suggestion.wilayaId, suggestion.town) else null,
        automaticArea = if (fillArea) AutomaticAreaSelection(suggestion.wilayat, suggestion.area) else null,
    )
}

/**
 * Saves the home form as the household's home: the preferred home is updated, or a first one made
 * (in a new household named [householdName] when the account has none), then [next].
 */
fun FlowModel.saveHome(label: String, householdName: String, next: () -> Unit) {
    if (homeSaving) return
    if (!validHomeLabel(label)) {
        homeError = HomeError.Length
        return
    }
    homeSaving = true
    homeError = null
    // For "other" the area field holds the wilayat's name and the town field the area.
    val (wilayat, typed) = homeWhere(homeWilayat, homeArea)
    val area = if (homeWilayat == OTHER_WILAYAT) homeTown.trim().ifEmpty { null } else typed
    val pin = homePin
    scope.launch {
        try {
            val household = try {
                backend.home.household()
            } catch (e: TikramApiException) {
                if (e.status != 404) throw e
                backend.home.createHousehold(householdName)
            }
            val home = preferredHome(household.homes)
            if (home == null) {
                backend.home.createHome(
                    HomeCreateIn(
                        label = label.trim(), type = homeType.code, wilayat = wilayat, area = area,
                        lat = pin?.lat, lng = pin?.lng, pinAccuracyM = pin?.accuracyM, isDefault = true,
                    ),
                    household.id,
                )
            } else {
                backend.home.updateHome(
                    home.id,
                    HomePatchIn(
                        label = label.trim(), type = homeType.code, wilayat = wilayat, area = area,
                        lat = pin?.lat, lng = pin?.lng, pinAccuracyM = pin?.accuracyM,
                    ),
                    household.id,
                )
            }
            homeSaving = false
            next()
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            homeSaving = false
            throw e
        } catch (e: Exception) {
            homeSaving = false
            homeError = if (isOffline(e)) HomeError.Offline else HomeError.Failed
        }
    }
}

/** The household's own home for Me > home: its preferred home, or null with no household yet. */
suspend fun FlowModel.fetchMeHome(): Home? {
    val household = try {
        backend.home.household()
    } catch (e: TikramApiException) {
        if (e.status == 404) return null
        throw e
    }
    return preferredHome(household.homes)
}

/** Me > home: sets the pin and looks up its wilayat for the form, as home setup does. */
fun FlowModel.pickHomePin(pin: MapPin, pinScope: CoroutineScope, appContext: Context) {
    chooseHomePinForSuggestion(pin)?.let { ticket ->
        pinScope.launch { suggestHomeSetupWilayat(appContext, pin, this@pickHomePin, ticket) }
    }
}

/**
 * My Home's pin move: writes the corrected [pin] to the place at once. A home without an area yet
 * also takes the wilayat and area [suggestionResolver] finds for the pin, when it finds one in the
 * language still shown; the area only when it lies in the home's wilayat (or the home has none), so
 * it is never paired with another wilayat. A failed lookup just moves the pin.
 */
fun FlowModel.moveHomePinWithWilayat(
    placeId: String,
    pin: MapPin,
    home: Home?,
    suggestionResolver: (suspend () -> LocalizedWilayatSuggestion?)?,
) {
    launchAction {
        val resolved = suggestionResolver?.let {
            try {
                it()
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
        }
        val place = resolved?.takeIf { it.language == language }?.suggestion
            ?.takeIf { home != null && home.area.isNullOrBlank() }
            ?.let(::placeLocationValue)
        backend.home.updateHome(
            placeId,
            HomePatchIn(
                wilayat = place?.wilayat?.takeIf { home?.wilayat.isNullOrBlank() },
                area = place?.area?.takeIf {
                    // Matched ignoring case and outer spaces, as applyPlaceLocationSuggestion matches a wilayat.
                    it.isNotBlank() &&
                        (home?.wilayat.isNullOrBlank() || home?.wilayat?.trim().equals(place?.wilayat, ignoreCase = true))
                },
                lat = pin.lat,
                lng = pin.lng,
                pinAccuracyM = pin.accuracyM,
            ),
        )
        reloadTick++
    }
}
