package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import om.tikram.app.feature.places.MapPin

/**
 * Loads the wilayat and town catalogs one after the other. Each one degrades on its own: a failing loader
 * yields a null catalog instead of blocking the other. Cancellation is still propagated.
 */
suspend fun loadOmanLocationCatalogsIndependently(
    loadWilayats: suspend () -> OmanWilayatCatalog?,
    loadTowns: suspend () -> OmanTownCatalog?,
): OmanLocationCatalogs {
    suspend fun <T> attempt(load: suspend () -> T?): T? =
        try {
            load()
        } catch (cancelled: CancellationException) {
            // Rethrown before the generic catch, which would otherwise turn cancellation into a
            // null catalog.
            throw cancelled
        } catch (e: Exception) {
            null
        }

    val wilayats = attempt(loadWilayats)
    // Runs even when the wilayat load failed; towns are loaded only after wilayats finish.
    val towns = attempt(loadTowns)
    return OmanLocationCatalogs(wilayats, towns)
}

/**
 * Waits for the catalogs, then resolves the pin on the default dispatcher, tagging the result with the
 * language that was current when the catalogs became available.
 */
suspend fun suggestAfterCatalogLoad(
    load: suspend () -> OmanLocationCatalogs,
    pin: MapPin,
    currentLanguage: () -> String,
): LocalizedWilayatSuggestion {
    val catalogs = load()
    // Read after loading so a language switch during the wait is reflected in the result.
    val language = currentLanguage()
    val suggestion = withContext(Dispatchers.Default) {
        catalogs.suggest(pin.lat, pin.lng, language)
    }
    return LocalizedWilayatSuggestion(language, suggestion)
}

/** Warms the catalog cache in the background; a failed preload is ignored. */
@Composable
fun PreloadOmanLocationCatalogs() {
    val app = LocalContext.current.applicationContext
    // Keyed on the application context, so recomposition does not restart the preload.
    LaunchedEffect(app) {
        try {
            OmanLocationCatalogCache.load(app)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // Best effort only: the catalogs are loaded again when actually needed.
        }
    }
}
