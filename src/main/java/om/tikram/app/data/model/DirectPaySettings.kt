/*
 * Converts direct-pay settings to and from a CmfObject. toCmf writes four keys, while fromCmf also
 * reads needs_card; there, null string lookups become empty text and any boolean other than true
 * becomes false.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class DirectPaySettings(
    val acceptCash: Boolean = false,
    val bankAccountName: String = "",
    val bankIban: String = "",
    val mobileDetail: String = "",
    val needsCard: Boolean = false,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("accept_cash", acceptCash)
        // Trimmed text that ends up empty is written as null, so "  " gives null while " AB "
        // gives "AB".
        put("bank_account_name", bankAccountName.trim().ifEmpty { null })
        put("bank_iban", bankIban.trim().ifEmpty { null })
        put("mobile_detail", mobileDetail.trim().ifEmpty { null })
    }

    companion object {
        fun fromCmf(o: CmfObject): DirectPaySettings = DirectPaySettings(
            acceptCash = o.bool("accept_cash") == true,
            bankAccountName = o.string("bank_account_name").orEmpty(),
            bankIban = o.string("bank_iban").orEmpty(),
            mobileDetail = o.string("mobile_detail").orEmpty(),
            needsCard = o.bool("needs_card") == true,
        )
    }
}
