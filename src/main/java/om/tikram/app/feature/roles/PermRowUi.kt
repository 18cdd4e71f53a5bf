/*
 * A toggle row holding an on state and a locked flag, with nullable sub text and lock text.
 */
package om.tikram.app.feature.roles

data class PermRowUi(
    val id: String,
    val label: String,
    val sub: String?,
    val on: Boolean,
    val locked: Boolean,
    val lock: String?
)
