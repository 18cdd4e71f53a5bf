/*
 * Request identity kept by each preview receipt, where data-class equality compares all seven
 * fields.
 */
package om.tikram.app.flow

data class FinalLocationRequestScope(
    val epoch: Long,
    val specId: String,
    val householdId: String,
    val ownerId: String,
    val authGeneration: Long,
    val contextKey: String,
    val contextVersion: Long,
)
