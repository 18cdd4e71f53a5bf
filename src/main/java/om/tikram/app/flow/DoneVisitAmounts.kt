package om.tikram.app.flow

/**
 * Amounts the done card quotes, in baisa.
 *
 * [withExtras] is true exactly when the visit total is above the fee.
 */
data class DoneVisitAmounts(
    val visitBaisa: Long,
    /** The repair amount in baisa, if any. */
    val repairBaisa: Long?,
    /** The visit fee; defaults to the visit total. */
    val feeBaisa: Long = visitBaisa,
) {
    /**
     * False when fee keeps its default; visit 5000 over fee 3000 gives true.
     */
    val withExtras: Boolean get() = visitBaisa > feeBaisa
}
