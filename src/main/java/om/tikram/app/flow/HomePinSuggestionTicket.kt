/*
 * Snapshot of the versions, auth identity, request context and language in effect when a pin
 * suggestion is requested.
 */
package om.tikram.app.flow

import om.tikram.app.feature.places.MapPin

internal data class HomePinSuggestionTicket(
    val pin: MapPin,
    val selectionVersion: Long,
    val draftVersion: Long,
    val placesEpoch: Int,
    val signedIn: Boolean,
    val userId: String?,
    val verifiedUserId: String?,
    val authGeneration: Long,
    val contextKey: String?,
    val contextSelectionVersion: Long,
    val language: String,
)
