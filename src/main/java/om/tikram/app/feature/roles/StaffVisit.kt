/*
 * Immutable visit details for one job; code and approvalWait may be null, and verified defaults to
 * false.
 */
package om.tikram.app.feature.roles

data class StaffVisit(
    val jobId: String,
    val category: String,
    val title: String,
    val techLine: String,
    val techFirst: String,
    val window: String,
    val stage: VisitStage,
    val stageLine: String,
    val code: String?,
    val rules: List<String>,
    val verified: Boolean = false,
    val approvalWait: String? = null,
)
