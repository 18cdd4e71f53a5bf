/*
 * Same three fields as SameVisitLeadUi, plus price text and an error that defaults to null.
 */
package om.tikram.app.feature.pro

data class SameVisitPriceUi(
    val id: String,
    val what: String,
    val benefit: String?,
    val priceText: String,
    val error: String? = null,
)
