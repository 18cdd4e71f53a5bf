/*
 * Decides whether asynchronous map-pin results still apply to the open place editor, and merges
 * suggested wilayat and area values into the editor's location fields. The two "current" checks
 * compare a snapshot taken earlier, when the picker opened or a suggestion was requested, with the
 * present state, so that stale results can be dropped. placeLocationValue turns a
 * WilayatSuggestion into a trimmed PlaceLocationValue. applyPlaceLocationSuggestion uses that
 * value to fill only the fields that are blank or still hold the last automatic value.
 * placeLocationAfterConfirmedPin clears those automatic values when the pin moves.
 */
package om.tikram.app.flow

import om.tikram.app.feature.places.MapPin

internal const val PLACE_LOCATION_MAX_LENGTH = 60

/**
 * Every pair must match. The opening mode must also not be Closed, so a snapshot taken while the
 * picker was closed is never current.
 */
internal fun placePickerCallbackCurrent(
    openingScope: PlacePinSuggestionScope,
    currentScope: PlacePinSuggestionScope,
    openingEditorId: String?,
    currentEditorId: String?,
    openingPickerGeneration: Long,
    currentPickerGeneration: Long,
    openingMode: MapPick,
    currentMode: MapPick,
): Boolean = openingScope == currentScope &&
    openingEditorId == currentEditorId &&
    openingPickerGeneration == currentPickerGeneration &&
    openingMode != MapPick.Closed &&
    openingMode == currentMode

/**
 * Matching the pin and scope is not enough: the current scope must be signed in, with a non-blank
 * verified id equal to userId, and with a non-blank context key and household.
 */
internal fun placePinSuggestionCurrent(
    ticket: PlacePinSuggestionTicket,
    pin: MapPin?,
    current: PlacePinSuggestionScope,
): Boolean = ticket.pin == pin &&
    ticket.scope == current &&
    current.signedIn &&
    !current.verifiedUserId.isNullOrBlank() &&
    current.userId == current.verifiedUserId &&
    !current.contextKey.isNullOrBlank() &&
    !current.householdId.isNullOrBlank()

internal fun placeLocationValue(suggestion: WilayatSuggestion?): PlaceLocationValue? {
    suggestion ?: return null
    // For "other", the wilayat falls back to area and the area comes from town. For example,
    // wilayat "other", area " Foo ", town "Bar" and no code give ("Foo", "Bar").
    val wilayat = if (suggestion.wilayat == "other") {
        suggestion.canonicalWilayatCode?.trim().orEmpty().ifEmpty { suggestion.area.trim() }
    } else {
        suggestion.canonicalWilayatCode?.trim().orEmpty().ifEmpty { suggestion.wilayat.trim() }
    }
    val area = if (suggestion.wilayat == "other") suggestion.town.trim() else suggestion.area.trim()
    // An empty wilayat, or either field longer than 60 characters, rejects the suggestion. An
    // empty area is accepted.
    return if (wilayat.isEmpty() ||
        wilayat.length > PLACE_LOCATION_MAX_LENGTH ||
        area.length > PLACE_LOCATION_MAX_LENGTH
    ) null else PlaceLocationValue(wilayat, area)
}

internal fun applyPlaceLocationSuggestion(
    current: PlaceLocationFields,
    suggestion: WilayatSuggestion?,
): PlaceLocationFields {
    // A field counts as auto-filled only while it still equals its recorded automatic value. Any
    // user edit breaks the equality.
    val automaticWilayatStillApplied = current.automaticWilayat != null &&
        current.wilayat == current.automaticWilayat
    val automaticAreaStillApplied = current.automaticArea != null &&
        current.area == current.automaticArea
    // With no usable suggestion, auto-filled fields are cleared and typed values are kept.
    val value = placeLocationValue(suggestion) ?: return current.copy(
        wilayat = if (automaticWilayatStillApplied) null else current.wilayat,
        area = if (automaticAreaStillApplied) "" else current.area,
        automaticWilayat = null,
        automaticArea = null,
    )
    val canFillWilayat = current.wilayat.isNullOrBlank() || automaticWilayatStillApplied
    val nextWilayat = if (canFillWilayat) value.wilayat else current.wilayat
    // The area is filled only when the resulting wilayat matches the suggestion
    // case-insensitively. For example, a typed wilayat "X" against a suggested "Y" keeps "X" and
    // blanks an auto-filled area.
    val wilayatMatchesSuggestion = nextWilayat
        ?.trim()
        ?.equals(value.wilayat, ignoreCase = true) == true
    val canFillArea = wilayatMatchesSuggestion &&
        (current.area.isBlank() || automaticAreaStillApplied)
    val nextArea = when {
        canFillArea -> value.area
        automaticAreaStillApplied && !wilayatMatchesSuggestion -> ""
        else -> current.area
    }
    // automaticArea is recorded only when it is non-blank, so an empty suggested area is never
    // tracked as auto-filled.
    return PlaceLocationFields(
        wilayat = nextWilayat,
        area = nextArea,
        automaticWilayat = value.wilayat.takeIf { canFillWilayat },
        automaticArea = value.area.takeIf { canFillArea && it.isNotBlank() },
    )
}

internal fun placeLocationAfterConfirmedPin(
    current: PlaceLocationFields,
    previousPin: MapPin?,
    confirmedPin: MapPin,
): PlaceLocationFields = when {
    // Identical coordinates keep the fields. A moved pin, or no previous pin, clears the
    // auto-filled values.
    previousPin?.lat == confirmedPin.lat && previousPin.lng == confirmedPin.lng -> current
    else -> applyPlaceLocationSuggestion(current, suggestion = null)
}

/**
 * Only a requested, unconsumed intent passes, and only when nothing is loading or saving and a
 * verified customer context has a household with the Owner or Member role.
 */
internal fun placeAddIntentAllowed(
    requested: Boolean,
    consumed: Boolean,
    signedIn: Boolean,
    userId: String?,
    verifiedUserId: String?,
    contextKind: String?,
    householdId: String?,
    role: HouseholdRole?,
    loadingOrSaving: Boolean,
): Boolean = requested &&
    !consumed &&
    !loadingOrSaving &&
    signedIn &&
    !verifiedUserId.isNullOrBlank() &&
    userId == verifiedUserId &&
    contextKind == "customer" &&
    !householdId.isNullOrBlank() &&
    (role == HouseholdRole.Owner || role == HouseholdRole.Member)
