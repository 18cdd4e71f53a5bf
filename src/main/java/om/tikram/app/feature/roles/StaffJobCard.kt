/*
 * Immutable card data for one staff job; techFirst may be null.
 */
package om.tikram.app.feature.roles

data class StaffJobCard(
    val jobId: String,
    val category: String,
    val title: String,
    val sub: String,
    val stage: VisitStage,
    val techFirst: String?,
)
