/*
 * Holds a merchant's self-registration fields and turns them into a CMF object, mapping each
 * property to a snake_case key.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

// The merchant self-register record, sent as a CMF object.
data class MerchantIn(
    val tradeName: String,
    val kind: String,
    val crNumber: String? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("trade_name", tradeName)
        put("kind", kind)
        // crNumber is put even when it is null, which is its default.
        put("cr_number", crNumber)
    }

    companion object {
        const val KIND_COMPANY = "company"
        const val KIND_OMANI_INDEPENDENT = "omani_independent"
        const val TRADE_NAME_MAX = 60
    }
}
