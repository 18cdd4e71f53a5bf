/*
 * Role, language, boolean flags and a phone that defaults to empty.
 */
package om.tikram.app.flow

data class InviteStamp(
    val role: String,
    val language: String,
    val ons: List<Boolean>,
    val phone: String = "",
)
