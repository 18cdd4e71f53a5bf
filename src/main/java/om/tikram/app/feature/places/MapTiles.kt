package om.tikram.app.feature.places

import android.content.Context
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.maplibre.android.MapLibre
import org.maplibre.android.module.http.HttpRequestUtil

/**
 * The one shared map-tile config every MapLibre surface uses: which style to draw, and the OkHttp
 * client MapLibre fetches with, which sends the app's own `User-Agent`.
 */
internal object MapTiles {

    /**
     * An `https://` style URL from [setting], with `{key}` replaced by the trimmed [key]. Anything
     * else (blank, `osm`, not https) is [MapStyle.Osm], and so is a URL that needs a key when
     * [key] is blank.
     */
    fun styleFor(setting: String, key: String): MapStyle {
        val value = setting.trim()
        if (value.isNotEmpty() && value != "osm" && value.startsWith("https://")) {
            // A URL that needs a key but has none would be fetched with an empty key, so the OSM
            // style is used instead.
            if (value.contains("{key}") && key.isBlank()) return MapStyle.Osm
            return MapStyle.Url(value.replace("{key}", key.trim()))
        }
        return MapStyle.Osm
    }

    /** The tileset every map uses. */
    val style: MapStyle
        get() = styleFor("osm", "")

    @Volatile
    private var ready = false

    /**
     * Idempotent and cheap to call from every surface; the real work runs once. Starts MapLibre and
     * installs a shared OkHttp client whose network interceptor sets the `User-Agent`.
     */
    fun init(context: Context) {
        // This is double-checked locking: the unlocked read is the fast path, and @Volatile on
        // ready makes the write below visible to it.
        if (ready) return
        synchronized(this) {
            if (ready) return
            val appContext = context.applicationContext
            MapLibre.getInstance(appContext)
            // For example, this gives "Tikram/600 (om.tikram.app; Android; MapLibre)".
            val userAgent = userAgent("600", "om.tikram.app")
            HttpRequestUtil.setOkHttpClient(
                OkHttpClient.Builder()
                    .addNetworkInterceptor(
                        Interceptor { chain ->
                            chain.proceed(
                                chain.request().newBuilder().header("User-Agent", userAgent).build(),
                            )
                        },
                    )
                    .build(),
            )
            // ready is set last, so a caller that sees true finds the client installed. If
            // anything above throws, ready stays false and the next call retries.
            ready = true
        }
    }

    /** The `User-Agent` sent with every tile request: app, version, package and map client. */
    fun userAgent(versionName: String, applicationId: String): String =
        "Tikram/$versionName ($applicationId; Android; MapLibre)"
}
