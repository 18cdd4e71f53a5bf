/*
 * Loads the wilayat and town catalogs from bundled assets through a single-flight cache, so
 * callers share one load started in a process-wide scope on the IO dispatcher. Suggestions for a
 * map pin are built on top of that load.
 */
package om.tikram.app.flow

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import om.tikram.app.feature.places.MapPin

object OmanLocationCatalogCache {
    /**
     * SupervisorJob keeps one failed load from cancelling this scope for later loads.
     */
    private val processScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cache: AsyncSingleFlightCache<OmanLocationCatalogs> = AsyncSingleFlightCache(processScope)

    suspend fun load(context: Context): OmanLocationCatalogs {
        // Only the application context is captured by the cached loader, not the caller's context.
        val app: Context = context.applicationContext
        return cache.get {
            loadOmanLocationCatalogsIndependently(
                {
                    app.assets.open("oman_wilayats_63.geojson").use { input ->
                        OmanWilayatCatalogLoader.loadPinned(input.readBytes())
                    }
                },
                {
                    app.assets.open("oman_places.json").bufferedReader().use { reader ->
                        OmanTownCatalogLoader.fromJson(reader.readText())
                    }
                },
            )
        }
    }

    /**
     * The catalogs are loaded through the shared cache before a suggestion is made.
     */
    suspend fun suggest(
        context: Context,
        pin: MapPin,
        currentLanguage: () -> String,
    ): LocalizedWilayatSuggestion = suggestAfterCatalogLoad({ load(context) }, pin, currentLanguage)
}
