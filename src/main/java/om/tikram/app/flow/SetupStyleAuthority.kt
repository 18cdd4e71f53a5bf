package om.tikram.app.flow

/**
 * The identity and selection scope a setup-style capture was taken under: user, auth
 * generation, context, household, role, selection version and selection epoch.
 */
internal data class SetupStyleAuthority(
    val userId: String,
    val authGeneration: Long,
    val contextKey: String?,
    val householdId: String?,
    val role: String?,
    val selectionVersion: Long,
    val selectionEpoch: Long,
)
