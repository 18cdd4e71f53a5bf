/*
 * Pairs an awarded address line with its gate, compared by value.
 */
package om.tikram.app.flow

data class AwardedAddress(
    val line: String,
    val gate: String,
)
