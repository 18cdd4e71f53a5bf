package om.tikram.app.flow

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import om.tikram.app.feature.places.MapPin

/**
 * Looks up a wilayat suggestion for a map pin in the location catalogue and hands it to the model
 * together with the ticket the suggestion was requested under.
 */
internal class HomePinSuggestionLoader(
    private val appContext: Context?,
    private val pin: MapPin,
    private val model: FlowModel,
    private val ticket: HomePinSuggestionTicket,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Throws if appContext is null; the language is passed as a lambda rather than as a fixed
        // value.
        val localized = OmanLocationCatalogCache.suggest(appContext!!, pin) { model.language }
        model.suggestHomeWilayat(ticket, localized)
    }
}
