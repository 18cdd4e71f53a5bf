package om.tikram.app.data.model

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Client-side helpers for the public pin guard and its two API error codes:
 *  - **422 `public_pin_too_far`** — the point is farther from the public pin
 *    than allowed ({@code details.max_m});
 *  - **409 `place_changed`** — a different place now stands on the pin.
 */
object PublicPin {
    /** Mean Earth radius, metres. */
    const val EARTH_RADIUS_M = 6_371_008.8

    /**
     * These must equal the code strings the API sends, because the error helpers compare them
     * exactly.
     */
    const val CODE_TOO_FAR = "public_pin_too_far"
    const val CODE_PLACE_CHANGED = "place_changed"

    /** Great-circle distance in metres (haversine). */
    fun distanceM(lat: Double, lng: Double, otherLat: Double, otherLng: Double): Double {
        fun radians(d: Double): Double = PI * d / 180.0
        val dLat = radians(otherLat - lat)
        val dLng = radians(otherLng - lng)
        val a =
            sin(dLat / 2).let { it * it } +
                cos(radians(lat)) * cos(radians(otherLat)) *
                sin(dLng / 2).let { it * it }
        // The min keeps rounding error from pushing sqrt(a) above 1, which would make asin return
        // NaN for near-antipodal points.
        val c = 2 * asin(min(1.0, sqrt(a)))
        return EARTH_RADIUS_M * c
    }

    /**
     * Holder position vs the purchase's public pin → a [TooFar] value when the
     * distance exceeds [maxM], otherwise null.
     */
    fun tooFar(
        lat: Double,
        lng: Double,
        publicLat: Double,
        publicLng: Double,
        maxM: Int,
    ): TooFar? {
        val d = distanceM(lat, lng, publicLat, publicLng)
        // A distance exactly equal to maxM is allowed. The reported distance is rounded to whole
        // metres, so 150.6 becomes 151.
        return if (d > maxM) TooFar(maxM, d.roundToLong()) else null
    }

    /** How far the holder is vs how far is allowed. */
    data class TooFar(
        val maxM: Int,
        val distanceM: Long,
    )
}
