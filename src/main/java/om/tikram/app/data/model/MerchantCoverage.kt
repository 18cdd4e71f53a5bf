/*
 * Reads a merchant's coverage from a CmfObject: version, zone and cell lists, an optional pin and
 * its wilayat.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class MerchantCoverage(
    val version: Long,
    val zones: List<String>,
    val cells: List<String>,
    val pin: CoveragePin?,
    val pinWilayat: String?,
) {
    companion object {
        fun fromCmf(value: CmfObject) = MerchantCoverage(
            version = value.reqLong("version"),
            zones = value.strings("zones"),
            cells = value.strings("cells"),
            pin = value.obj("pin")?.let { p ->
                val lat = p.double_("lat"); val lng = p.double_("lng")
                // A pin is kept only when both lat and lng read as non-null; lat alone gives a
                // null pin.
                if (lat != null && lng != null) CoveragePin(lat, lng) else null
            },
            pinWilayat = value.string("pin_wilayat"),
        )
    }
}
