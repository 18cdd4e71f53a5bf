/*
 * Optional contact details for an item, where every field defaults, so OpsContactUi() is idle with
 * no phone or note.
 */
package om.tikram.app.feature.roles

data class OpsContactUi(
    val busy: Boolean = false,
    val phone: String? = null,
    val note: String? = null
)
