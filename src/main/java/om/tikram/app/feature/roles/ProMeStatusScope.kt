package om.tikram.app.feature.roles

/** Per-role status route scope. */
data class ProMeStatusScope(
    val verifiedUserId: String,
    val authGeneration: Long,
    val contextKey: String,
    val merchantId: String,
    val role: String,
    val selectionVersion: Long,
)
