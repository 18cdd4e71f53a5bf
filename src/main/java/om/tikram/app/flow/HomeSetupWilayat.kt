package om.tikram.app.flow

import android.content.Context

import om.tikram.app.feature.places.MapPin

/** Suggests the home wilayat for a pin placed during home setup. */
internal suspend fun suggestHomeSetupWilayat(
    context: Context?,
    pin: MapPin,
    model: FlowModel,
    ticket: HomePinSuggestionTicket,
) {
    // context must be non-null; a null one throws before any suggestion is made.
    val suggestion = OmanLocationCatalogCache.suggest(context!!, pin) { model.language }
    model.suggestHomeWilayat(ticket, suggestion)
}
