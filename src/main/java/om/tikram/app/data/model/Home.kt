package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * Client model of one home. Every field after nextDue has a default, so a Home can be built from
 * the first ten values alone.
 */
data class Home(
    val id: String,
    val label: String?,
    val type: String?,
    val wilayat: String?,
    val area: String?,
    val landmark: String?,
    val gatedCommunity: Boolean?,
    val counts: Map<String, Long>,
    val healthPct: Int?,
    val nextDue: String?,
    // Pin-drop address; null when the home has no pin.
    val lat: Double? = null,
    val lng: Double? = null,
    val wayNo: String? = null,
    val buildingNo: String? = null,
    val addressLine: String? = null,
    /**
     * Flat number within a multi-unit building.
     */
    val flatNo: String? = null,
    /**
     * Accuracy of the pin in metres.
     */
    val pinAccuracyM: Int? = null,
    /**
     * Whether this is the user's default home; false when absent.
     */
    val isDefault: Boolean = false,
    /**
     * Raw `pin_set` flag from the server. Use [pinSet], which falls
     * back to `lat != null && lng != null` when this is null.
     */
    val wirePinSet: Boolean? = null,
    /**
     * What this home represents; null when the server did not send it.
     */
    val kind: String? = null,
    val businessName: String? = null,
    val businessType: String? = null,
    /**
     * Viewer's role on this home; null when the server did not send it.
     */
    val myRole: String? = null,
    /**
     * Viewer's per-home rights; null when the server did not send them.
     */
    val myRights: HomeRights? = null,
    /**
     * Whether this home has published a public pin; false when absent.
     */
    val publicPinSet: Boolean = false,
    val publicLat: Double? = null,
    val publicLng: Double? = null,
    /**
     * Maximum public radius in metres.
     */
    val publicMaxM: Int? = null,
    val publicCircle: PublicCircle? = null,
    /**
     * Equipment type → brand for this home, built from the `equipment`
     * list. Entries with a blank type or brand are skipped; empty when
     * the field is missing.
     */
    val equipmentBrands: Map<String, String> = emptyMap(),
) {
    /**
     * Whether this home has a pin point on file. Prefers the server's
     * `pin_set` field when present; falls back to lat/lng presence.
     */
    val pinSet: Boolean get() = wirePinSet ?: (lat != null && lng != null)

    companion object {
        // Only id is read with reqString; every other field is read as nullable or given a
        // default. A missing counts object gives an empty map, not null.
        fun fromCmf(o: CmfObject): Home {
            // Counts without a numeric value are dropped.
            val counts = o.obj("counts")?.let { co ->
                co.names.mapNotNull { key -> co.long(key)?.let { key to it } }.toMap()
            } ?: emptyMap()
            // pin_set stays nullable here, unlike is_default and public_pin_set. Defaulting it to
            // false would stop pinSet from falling back to lat/lng. PublicCircle.fromCmf gets the
            // whole object rather than a nested one. If two equipment entries share a type, toMap
            // keeps the brand of the later entry. For example, two entries typed "ac" with brands
            // "A" then "B" give "ac" mapped to "B".
            return Home(
                id = o.reqString("id"),
                label = o.string("label"),
                type = o.string("type"),
                wilayat = o.string("wilayat"),
                area = o.string("area"),
                landmark = o.string("landmark"),
                gatedCommunity = o.bool("gated_community"),
                counts = counts,
                healthPct = o.int("health_pct"),
                nextDue = o.string("next_due"),
                lat = o.double("lat"),
                lng = o.double("lng"),
                wayNo = o.string("way_no"),
                buildingNo = o.string("building_no"),
                addressLine = o.string("address_line"),
                flatNo = o.string("flat_no"),
                pinAccuracyM = o.int("pin_accuracy_m"),
                isDefault = o.bool("is_default") ?: false,
                wirePinSet = o.bool("pin_set"),
                kind = o.string("kind"),
                businessName = o.string("business_name"),
                businessType = o.string("business_type"),
                myRole = o.string("my_role"),
                myRights = o.obj("my_rights")?.let { HomeRights.fromCmf(it) },
                publicPinSet = o.bool("public_pin_set") ?: false,
                publicLat = o.double("public_lat"),
                publicLng = o.double("public_lng"),
                publicMaxM = o.int("public_max_m"),
                publicCircle = PublicCircle.fromCmf(o),
                equipmentBrands = o.objects("equipment") { it.string("type") to it.string("brand") }
                    .mapNotNull { (t, b) -> if (!t.isNullOrBlank() && !b.isNullOrBlank()) t to b else null }
                    .toMap(),
            )
        }
    }
}
