/*
 * One list row with an id, title and text lines, where pills, urgency and contact default to
 * empty, false and null.
 */
package om.tikram.app.feature.roles

data class OpsItemUi(
    val id: String,
    val title: String,
    val lines: List<String>,
    val pills: List<String> = emptyList(),
    val urgent: Boolean = false,
    val contact: OpsContactUi? = null
)
