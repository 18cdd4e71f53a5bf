/*
 * Holds one past job as strings plus delete-related flags, with every optional field defaulting to
 * null or false.
 */
package om.tikram.app.feature.job

data class PastJobUi(
    val id: String,
    val title: String,
    val sub: String,
    val category: String,
    val price: String,
    val note: String?,
    val noteGood: Boolean,
    val summary: String? = null,
    val jobRef: String? = null,
    val deletable: Boolean = false,
    val deleteTellsPros: Boolean = false,
    val confirmDelete: Boolean = false,
    val deleting: Boolean = false,
)
