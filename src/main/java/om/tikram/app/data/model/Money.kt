/*
 * Builds a Money value from a CMF object by reading its code, label, baisa and vat_baisa keys into
 * the matching nullable properties.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A labelled money amount in baisa, with optional VAT. */
data class Money(
    val code: String?,
    val label: String?,
    val baisa: Long?,
    val vatBaisa: Long? = null,
) {
    companion object {
        fun fromCmf(o: CmfObject) = Money(
            code = o.string("code"),
            label = o.string("label"),
            baisa = o.long_("baisa"),
            vatBaisa = o.long_("vat_baisa"),
        )
    }
}
