package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** One equipment choice: a type key plus an optional brand. */
data class EquipmentChoice(
    /** Equipment type key: lowercase letters, digits and hyphens, at most 40 characters. */
    val type: String,

    /** A brand name. Mutually exclusive with [brandOther]. */
    val brand: String? = null,

    /** A bounded free-text brand.
     *  Mutually exclusive with [brand]. */
    val brandOther: String? = null,
) {
    init {
        // The first character cannot be a hyphen, and the length is 1 to 40. For example,
        // "split-ac" passes and "-ac" fails.
        require(Regex("^[a-z0-9][a-z0-9-]{0,39}$").matches(type)) { "Invalid equipment type key" }
        // Both may be null. Only setting both together is rejected.
        require(!(brand != null && brandOther != null)) { "brand and brand_other are mutually exclusive" }
        brand?.let {
            // The limit counts code points, so a surrogate-pair emoji counts once even though its
            // length is 2.
            require(it.isNotBlank() && it.codePointCount(0, it.length) <= MAX_NAME_CODE_POINTS) {
                "brand must be nonblank and at most $MAX_NAME_CODE_POINTS code points"
            }
        }
        brandOther?.let {
            require(it.isNotBlank() && it.codePointCount(0, it.length) <= MAX_NAME_CODE_POINTS) {
                "brand_other must be nonblank and at most $MAX_NAME_CODE_POINTS code points"
            }
        }
    }

    fun toCmf(): CmfObject = cmfObject {
        put("type", type)
        put("brand", brand)
        put("brand_other", brandOther)
    }

    companion object {
        const val MAX_NAME_CODE_POINTS: Int = 60
    }
}
