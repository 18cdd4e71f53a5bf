/*
 * Household authority snapshot whose data-class equality compares all seven fields at once.
 */
package om.tikram.app.flow

data class SavedHomesAuthority(
    val userId: String,
    val authGeneration: Long,
    val contextKey: String,
    val householdId: String,
    val role: String,
    val selectionVersion: Long,
    val selectionEpoch: Long,
)
