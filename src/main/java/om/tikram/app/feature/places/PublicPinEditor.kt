/*
 * Drives a map editor for a home's public pin and decides what a save should do with it. A scope
 * snapshot of sign-in and selection state is captured first and compared again later to detect
 * stale sessions. The projection turns a Home into editor state only when every required field is
 * present and consistent. The save choices then read that projection with the user's edits and
 * return Keep, Reset, Set, TooFar or Unavailable. Geometry helpers turn the server's distance
 * bound into a circle polygon, a zoom level and GeoJSON strings for the map layers.
 */
package om.tikram.app.feature.places

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeRights
import om.tikram.app.data.model.PublicPin

internal fun capturePublicPinEditorScope(
    signedIn: Boolean,
    userId: String?,
    verifiedUserId: String?,
    authGeneration: Long,
    contextKey: String?,
    selectionVersion: Long,
    householdId: String?,
    homeId: String?
): PublicPinEditorScope? {
    // The verified id must be nonblank and equal to userId, so a signed-in user whose id does not
    // match gets no scope.
    if (!signedIn || verifiedUserId.isNullOrBlank() || userId != verifiedUserId) return null
    val key = contextKey.orEmpty()
    val selectedHouseholdId = householdId.orEmpty()
    val selectedHomeId = homeId.orEmpty()
    // orEmpty turns nulls into empty strings above, so this one blank check rejects both null and
    // blank values.
    if (key.isBlank() || selectedHouseholdId.isBlank() || selectedHomeId.isBlank()) return null
    return PublicPinEditorScope(
        verifiedUserId, authGeneration, key, selectionVersion, selectedHouseholdId, selectedHomeId
    )
}

/**
 * All six fields must be equal, including both counters, and a scope holding any blank string
 * never matches.
 */
internal fun publicPinEditorScopeMatches(
    expected: PublicPinEditorScope,
    verifiedUserId: String?,
    authGeneration: Long,
    contextKey: String?,
    selectionVersion: Long,
    householdId: String?,
    homeId: String?
): Boolean = expected.verifiedUserId.isNotBlank() &&
    expected.contextKey.isNotBlank() &&
    expected.householdId.isNotBlank() &&
    expected.homeId.isNotBlank() &&
    verifiedUserId == expected.verifiedUserId &&
    authGeneration == expected.authGeneration &&
    contextKey == expected.contextKey &&
    selectionVersion == expected.selectionVersion &&
    householdId == expected.householdId &&
    homeId == expected.homeId

/**
 * Compares only the home id and the generation, so a captured ("h1", 4) against a current ("h1",
 * 5) is stale.
 */
internal fun publicPinEditorCallbackCurrent(
    capturedHomeId: String?,
    capturedGeneration: Long,
    currentHomeId: String?,
    currentGeneration: Long
): Boolean = capturedGeneration == currentGeneration && capturedHomeId == currentHomeId

internal fun publicPinEditorProjection(
    home: Home?,
    selectedHomeId: String?,
    selectedHouseholdId: String?,
    activeHouseholdId: String?,
    readOnly: Boolean
): PublicPinEditorProjection? {
    if (readOnly) return null
    if (home == null || selectedHomeId.isNullOrBlank()) return null
    if (selectedHouseholdId.isNullOrBlank() || selectedHouseholdId != activeHouseholdId) return null
    // Any role outside owner and member, including a null role, hides the editor.
    if (home.id != selectedHomeId || home.myRole !in setOf("owner", "member")) return null
    val bounds = home.myRights ?: return null
    val rights = listOf(
        bounds.canBook,
        bounds.bookNeedsApproval,
        bounds.canApprove,
        bounds.canPay,
        bounds.seesPrices,
        bounds.opensDoor
    )
    // A single missing right hides the editor instead of falling back to a default.
    if (rights.any { it == null }) return null
    val maxM = home.publicMaxM ?: return null
    if (maxM <= 0) return null
    // Only the exact pin keeps its accuracy; the public pin below is built without one.
    val exact = MapPin(home.lat ?: return null, home.lng ?: return null, home.pinAccuracyM)
    if (!validPin(exact.lat, exact.lng)) return null
    val chosen = if (home.publicPinSet) {
        val lat = home.publicLat ?: return null
        val lng = home.publicLng ?: return null
        if (!validPin(lat, lng)) return null
        MapPin(lat, lng)
    } else {
        // A flag that is unset while coordinates are stored counts as inconsistent data and yields
        // no projection.
        if (home.publicLat != null || home.publicLng != null) return null
        // Without a stored public pin the editor starts from the exact pin.
        MapPin(exact.lat, exact.lng)
    }
    // myRole is non-null here, because the set check above rejects a null role.
    return PublicPinEditorProjection(
        home.id,
        exact,
        chosen,
        home.publicPinSet,
        maxM,
        home.myRole!!,
        bounds
    )
}

internal fun publicPinSaveChoice(
    projection: PublicPinEditorProjection?,
    resultingRealPin: MapPin?,
    realPinChanged: Boolean,
    selectedPublicPin: MapPin?,
    publicPinChanged: Boolean,
    resetRequested: Boolean
): PublicPinSaveChoice {
    // With no projection, any requested change is Unavailable, while no change is Keep.
    if (projection == null) {
        return if (resetRequested || publicPinChanged) PublicPinSaveChoice.Unavailable
        else PublicPinSaveChoice.Keep
    }
    // A reset is returned before the real pin is checked at all.
    if (resetRequested) return PublicPinSaveChoice.Reset
    val realPin = resultingRealPin ?: return PublicPinSaveChoice.Unavailable
    if (!validPin(realPin.lat, realPin.lng)) return PublicPinSaveChoice.Unavailable
    // An explicit public edit uses the selected pin. A real-pin move with a stored public pin
    // checks that stored pin again against the new real pin. Anything else is Keep.
    val candidate = when {
        publicPinChanged -> selectedPublicPin ?: return PublicPinSaveChoice.Unavailable
        realPinChanged && projection.publicPinSet -> projection.publicPin
        else -> return PublicPinSaveChoice.Keep
    }
    if (!validPin(candidate.lat, candidate.lng)) return PublicPinSaveChoice.Unavailable
    // A null result means the candidate lies within maxM of the real pin.
    val tooFar = PublicPin.tooFar(realPin.lat, realPin.lng, candidate.lat, candidate.lng, projection.maxM)
    return if (tooFar == null) PublicPinSaveChoice.Set(MapPin(candidate.lat, candidate.lng))
    else PublicPinSaveChoice.TooFar(tooFar.maxM, tooFar.distanceM)
}

internal fun publicPinPatchChoice(
    projection: PublicPinEditorProjection?,
    resultingRealPin: MapPin?,
    realPinChanged: Boolean,
    selectedPublicPin: MapPin?,
    publicPinChanged: Boolean,
    resetRequested: Boolean
): PublicPinSaveChoice =
    if (publicPinChanged || resetRequested) {
        publicPinSaveChoice(
            projection, resultingRealPin, realPinChanged, selectedPublicPin,
            publicPinChanged, resetRequested
        )
    } else {
        PublicPinSaveChoice.Keep
    }

/** Builds a closed circle of the server's maximum distance from great-circle destination math. */
fun publicPinAllowedCircle(
    center: MapPin,
    maxM: Int,
    points: Int = 64
): List<MapPin> {
    require(validPin(center.lat, center.lng)) { "A public-pin circle needs a valid real pin" }
    require(maxM > 0) { "A public-pin circle needs the positive server bound" }
    require(points >= 16) { "A public-pin circle needs at least 16 segments" }
    // The angular distance is maxM divided by this radius, so 1000 m gives about 0.000157 rad.
    val earthRadiusM = 6_371_008.8
    val angularDistance = maxM.toDouble() / earthRadiusM
    val lat1 = Math.toRadians(center.lat)
    val lon1 = Math.toRadians(center.lng)
    // The bearings are evenly spaced (2π/64 apart by default) and fed into the spherical
    // destination formula.
    val vertices = (0 until points).map { index ->
        val bearing = Math.PI * 2.0 * index.toDouble() / points.toDouble()
        val destinationLat = asin(
            sin(lat1) * cos(angularDistance) +
                cos(lat1) * sin(angularDistance) * cos(bearing)
        )
        val destinationLon = lon1 + atan2(
            sin(bearing) * sin(angularDistance) * cos(lat1),
            cos(angularDistance) - sin(lat1) * sin(destinationLat)
        )
        MapPin(
            lat = Math.toDegrees(destinationLat),
            lng = normalizeLongitude(Math.toDegrees(destinationLon))
        )
    }
    // Repeating the first vertex closes the ring, so the list has points + 1 entries.
    return vertices + vertices.first()
}

internal fun publicPinCircleZoom(
    maxM: Int,
    viewportWidthPx: Int,
    viewportHeightPx: Int = viewportWidthPx,
    latitude: Double = 0.0
): Double {
    require(maxM > 0 && viewportWidthPx > 0 && viewportHeightPx > 0 && latitude in -90.0..90.0)
    // Twice the circle's diameter, so a candidate at the edge stays visible.
    val widthForCircleAndEdgeCandidate = maxM * 4.0
    val viewportPx = minOf(viewportWidthPx, viewportHeightPx)
    // The clamp keeps the logarithm finite near the poles, where the cosine falls toward zero.
    val longitudeScale = cos(Math.toRadians(latitude)).coerceAtLeast(0.01)
    // Solves for zoom as log2 of viewport pixels times the equator length in metres, divided by
    // 256 times the width. For maxM 500, a 1024 px viewport and latitude 0, this is log2(80150) ≈
    // 16.3.
    val zoom = ln(viewportPx * 40_075_016.686 * longitudeScale / (256.0 * widthForCircleAndEdgeCandidate)) / ln(2.0)
    return zoom.coerceIn(3.0, 19.0)
}

internal fun publicPinAllowedCircleGeoJson(center: MapPin?, maxM: Int?): String {
    // A non-null center that is not a valid pin still reaches the require check in
    // publicPinAllowedCircle and throws.
    val circle = if (center == null || maxM == null || maxM <= 0)
        emptyList()
    else
        publicPinAllowedCircle(center, maxM)
    // GeoJSON orders each position as longitude, then latitude.
    val ring = circle.joinToString(",") { "[${it.lng},${it.lat}]" }
    return if (ring.isEmpty()) {
        "{\"type\":\"FeatureCollection\",\"features\":[]}"
    } else {
        "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[$ring]]}}]}"
    }
}

internal fun publicPinExactAnchorGeoJson(center: MapPin?): String =
    if (center == null || !validPin(center.lat, center.lng)) {
        "{\"type\":\"FeatureCollection\",\"features\":[]}"
    } else {
        "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Point\",\"coordinates\":[${center.lng},${center.lat}]}}]}"
    }

/**
 * Maps degrees into [-180, 180): for example, 190 becomes (730 % 360) - 180 = -170.
 */
private fun normalizeLongitude(value: Double): Double =
    ((value + 540.0) % 360.0) - 180.0
