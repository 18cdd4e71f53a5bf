package om.tikram.app.flow

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Handing a meeting place to an external maps app, plus distance and bearing helpers.
 */
object NavApps {
    /** Minimum distance, in metres, for the direction arrow. */
    const val ARROW_MIN_M = 20.0

    /** Package enabled-setting states that make an app unusable. */
    const val DISABLED = 2

    /**
     * Values match Android's PackageManager COMPONENT_ENABLED_STATE_DISABLED_* constants.
     */
    const val DISABLED_USER = 3

    const val DISABLED_UNTIL_USED = 4

    /**
     * Whether one candidate is offered: the app is enabled, its intent resolves and its
     * enabled setting is not one of the disabled states.
     */
    fun usable(appEnabled: Boolean, enabledSetting: Int, resolves: Boolean): Boolean =
        appEnabled && resolves &&
            enabledSetting != DISABLED &&
            enabledSetting != DISABLED_USER &&
            enabledSetting != DISABLED_UNTIL_USED

    /** Coordinates as `lat,lng` with six decimals. */
    private fun point(lat: Double, lng: Double) = "%.6f,%.6f".format(Locale.US, lat, lng)

    /** The `geo:` route: coordinates alone (see [point]). */
    fun geoUri(lat: Double, lng: Double) = point(lat, lng).let { "geo:$it?q=$it" }

    /** Waze's own route link. */
    fun wazeUri(lat: Double, lng: Double) =
        "https://waze.com/ul?ll=${point(lat, lng)}&navigate=yes"

    /** A link that opens anywhere: the OpenStreetMap view of the place. */
    fun shareUri(lat: Double, lng: Double): String {
        // Locale.US keeps a dot as the decimal separator; a comma would break the query.
        val la = "%.6f".format(Locale.US, lat)
        val lo = "%.6f".format(Locale.US, lng)
        return "https://www.openstreetmap.org/?mlat=$la&mlon=$lo#map=17/$la/$lo"
    }

    /**
     * One button per installed maps app, in [NavApp] order, Waze first. Waze gets its own
     * link, the rest a `geo:` URI; [launchable] drops targets that cannot be launched and
     * by default keeps all.
     */
    fun buttons(
        installed: Collection<String>,
        lat: Double,
        lng: Double,
        launchable: (NavTarget) -> Boolean = { true },
    ): List<NavButton> = NavApp.entries
        .filter { it.pkg in installed }
        .map { app ->
            NavButton(
                app,
                NavTarget(
                    app.pkg,
                    if (app == NavApp.Waze) wazeUri(lat, lng) else geoUri(lat, lng),
                ),
            )
        }
        .filter { launchable(it.target) }

    /** Metres between two points (haversine). */
    fun distanceM(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double {
        // Mean Earth radius in metres; one degree of latitude comes to about 111,195 m.
        val r = 6_371_008.8
        val p1 = Math.toRadians(fromLat)
        val p2 = Math.toRadians(toLat)
        val dp = p2 - p1
        val dl = Math.toRadians(toLng - fromLng)
        val a = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        // The atan2 form stays accurate for points only metres apart.
        return 2 * r * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Bearing from here to there, 0 = north, clockwise. */
    fun bearingDeg(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Int {
        val p1 = Math.toRadians(fromLat)
        val p2 = Math.toRadians(toLat)
        val dl = Math.toRadians(toLng - fromLng)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        // atan2 gives -180..180 degrees; adding 360 and taking the remainder maps it to 0..359,
        // e.g. -90 becomes 270 and 359.6 rounds to 360, which becomes 0.
        return (360.0 + Math.toDegrees(atan2(y, x))).roundToInt() % 360
    }

    /** The number the screen shows. Rounded, never false-precise. */
    fun distanceLabel(m: Double): String = when {
        // Rounded to the nearest 10 m, e.g. 994 m shows "990 m".
        m < 1_000 -> "${(m / 10).roundToInt() * 10} m"
        // Between 1 and 10 km one decimal is shown, e.g. 2,340 m shows "2.3 km".
        m < 10_000 -> String.format(Locale.US, "%.1f km", m / 1_000)
        else -> "${(m / 1_000).roundToInt()} km"
    }
}
