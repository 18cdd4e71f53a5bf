package om.tikram.app.flow

import om.tikram.app.feature.places.MapPin

/** Exact pin plus the owner context under which its suggestion was requested. */
data class PlacePinSuggestionTicket(
    val pin: MapPin,
    val scope: PlacePinSuggestionScope,
)
