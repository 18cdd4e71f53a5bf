/*
 * Immutable view state: display strings, an optional eta and price, and three flags.
 */
package om.tikram.app.feature.ask

data class UrgentWaitUi(
    val hazard: String,
    val disclaimer: String,
    val eta: String?,
    val price: String?,
    val canConfirm: Boolean,
    val confirmed: Boolean,
    val open: Boolean,
)
