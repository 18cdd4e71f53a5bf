package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * Partial update of a home. Public-pin fields are nullable: [publicLat] and
 * [publicLng] go together, and [publicReset] = true never goes with a public pin.
 */
data class HomePatchIn(
    val label: String? = null,
    val type: String? = null,
    val wilayat: String? = null,
    val area: String? = null,
    val landmark: String? = null,
    val setupStep: String? = null,
    val wayNo: String? = null,
    val buildingNo: String? = null,
    val addressLine: String? = null,
    val flatNo: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val pinAccuracyM: Int? = null,
    val isDefault: Boolean? = null,
    val kind: String? = null,
    val businessName: String? = null,
    val businessType: String? = null,
    val publicLat: Double? = null,
    val publicLng: Double? = null,
    val publicReset: Boolean? = null,
) {
    /**
     * Both checks throw IllegalArgumentException at construction, so any existing instance
     * satisfies them and toCmf need not recheck.
     */
    init {
        require((publicLat == null) == (publicLng == null)) {
            "public_lat and public_lng go together"
        }
        // publicReset = false may still go with a pin; only true is rejected.
        require(publicReset != true || publicLat == null) {
            "public_reset never goes with a public pin"
        }
    }

    fun toCmf(): CmfObject = cmfObject {
        put("label", label)
        put("kind", kind)
        // type and the business_* fields are mutually exclusive by kind.
        put("type", if (kind == "business") null else type)
        // A null kind counts as not business, so type is kept and both business fields are
        // dropped. With kind = "business" and type = "villa", type is sent as null.
        put("business_name", if (kind != "business") null else businessName)
        put("business_type", if (kind != "business") null else businessType)
        put("wilayat", wilayat)
        put("area", area)
        put("landmark", landmark)
        put("setup_step", setupStep)
        put("way_no", wayNo)
        put("building_no", buildingNo)
        put("address_line", addressLine)
        put("flat_no", flatNo)
        put("lat", lat)
        put("lng", lng)
        put("pin_accuracy_m", pinAccuracyM)
        put("is_default", isDefault)
        put("public_lat", publicLat)
        put("public_lng", publicLng)
        // Only a true reset is sent; false is treated like not set.
        put("public_reset", if (publicReset == true) publicReset else null)
    }
}
