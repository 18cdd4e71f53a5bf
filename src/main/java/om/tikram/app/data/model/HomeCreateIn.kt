package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * The body to create a home/business-address row.
 *
 * [type] is the property type of a home; a business sends none.
 *
 * [pinAccuracyM] records how much to trust the pin, and [landmark] names the
 * nearest landmark.
 */
data class HomeCreateIn(
    val label: String,
    val type: String = TYPE_VILLA,
    val wilayat: String? = null,
    val area: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val pinAccuracyM: Int? = null,
    val landmark: String? = null,
    val wayNo: String? = null,
    val buildingNo: String? = null,
    val addressLine: String? = null,
    val flatNo: String? = null,
    val isDefault: Boolean? = null,
    /** `home` or `business`. */
    val kind: String = KIND_HOME,
    val businessName: String? = null,
    val businessType: String? = null,
    /**
     * A separate public point. Both coordinates go or neither does.
     */
    val publicLat: Double? = null,
    val publicLng: Double? = null,
) {
    init {
        // Building with only one public coordinate throws IllegalArgumentException, so a half
        // point never reaches toCmf.
        require((publicLat == null) == (publicLng == null)) {
            "public_lat and public_lng go together"
        }
    }

    /**
     * Keys are the snake_case forms of the field names; for example pinAccuracyM goes out as
     * pin_accuracy_m.
     */
    fun toCmf(): CmfObject = cmfObject {
        put("label", label)
        // Kind is sent only for a business; a home, or any other kind, sends null here.
        put("kind", if (kind == KIND_BUSINESS) kind else null)
        // A business has no property type; a home does.
        put("type", if (kind == KIND_BUSINESS) null else type)
        // Business name and type are dropped unless the kind is business, even when they are set.
        put("business_name", if (kind == KIND_BUSINESS) businessName else null)
        put("business_type", if (kind == KIND_BUSINESS) businessType else null)
        put("wilayat", wilayat)
        put("area", area)
        put("lat", lat)
        put("lng", lng)
        put("pin_accuracy_m", pinAccuracyM)
        put("landmark", landmark)
        put("way_no", wayNo)
        put("building_no", buildingNo)
        put("address_line", addressLine)
        put("flat_no", flatNo)
        put("is_default", isDefault)
        put("public_lat", publicLat)
        put("public_lng", publicLng)
    }

    companion object {
        const val KIND_HOME = "home"
        const val KIND_BUSINESS = "business"

        const val TYPE_VILLA = "villa"
        const val TYPE_APARTMENT = "apartment"
        const val TYPE_TOWNHOUSE = "townhouse"
        const val TYPE_FARMHOUSE = "farmhouse"
    }
}
