/*
 * Maps a CmfObject onto a stored payment method, reading id through reqString and the other keys
 * into nullable fields.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class PaymentMethod(
    val id: String,
    val kind: String?,
    val brand: String?,
    val last4: String?,
    val isDefault: Boolean,
    val expMonth: Int? = null,
    val expYear: Int? = null,
) {
    companion object {
        /**
         * A null is_default becomes false, so isDefault is never null.
         */
        fun fromCmf(o: CmfObject) = PaymentMethod(
            id = o.reqString("id"),
            kind = o.string("kind"),
            brand = o.string("brand"),
            last4 = o.string("last4"),
            isDefault = o.bool("is_default") ?: false,
            expMonth = o.int("exp_month"),
            expYear = o.int("exp_year"),
        )
    }
}
