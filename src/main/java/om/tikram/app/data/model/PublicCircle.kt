package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfSchemaException

/**
 * A purchase's public circle, read from the card's `public_pin` + `radius_m`.
 *
 * Optional on the card: when both fields are absent there is no circle. Both
 * fields must come together — a lone half is a schema fault.
 */
data class PublicCircle(
    val lat: Double,
    val lng: Double,
    val radiusM: Int,
) {
    companion object {
        const val MIN_RADIUS_M = 100

        /** Null only when BOTH fields are absent (the no-circle state). */
        fun fromCmf(parent: CmfObject): PublicCircle? {
            val hasPin = parent.has("public_pin")
            val hasRadius = parent.has("radius_m")
            if (!hasPin && !hasRadius) return null
            // Exactly one of the two keys present is a schema fault, so past this check both keys
            // exist.
            if (hasPin != hasRadius) {
                throw CmfSchemaException("fields 'public_pin' and 'radius_m' must appear together")
            }
            val pin = parent.obj("public_pin") ?: throw CmfSchemaException("field 'public_pin' is missing")
            val lat = pin.double_("lat") ?: throw CmfSchemaException("field 'public_pin.lat' is missing")
            val lng = pin.double_("lng") ?: throw CmfSchemaException("field 'public_pin.lng' is missing")
            // The isFinite test is what rejects NaN, since NaN fails both range comparisons and
            // would otherwise pass.
            if (!lat.isFinite() || lat < -90.0 || lat > 90.0) {
                throw CmfSchemaException("field 'public_pin.lat' is out of range")
            }
            if (!lng.isFinite() || lng < -180.0 || lng > 180.0) {
                throw CmfSchemaException("field 'public_pin.lng' is out of range")
            }
            val radius = parent.int_("radius_m") ?: throw CmfSchemaException("field 'radius_m' is missing")
            // The minimum is inclusive: a radius of exactly 100 m is accepted.
            if (radius < MIN_RADIUS_M) {
                throw CmfSchemaException("field 'radius_m' is below $MIN_RADIUS_M")
            }
            return PublicCircle(lat = lat, lng = lng, radiusM = radius)
        }
    }
}
