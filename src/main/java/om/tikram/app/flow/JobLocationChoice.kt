/*
 * Holds one job location option; a StandardPlace is attached only when passed as create.
 */
package om.tikram.app.flow

data class JobLocationChoice(
    val key: String,
    val label: String,
    val roomId: String?,
    val create: StandardPlace? = null
)
