/*
 * One care task's stored state; CareSnapshot.row falls back to the all-default CareRow(taskId)
 * when a task has no entry.
 */
package om.tikram.app.feature.care

data class CareRow(
    val taskId: String,
    val optedIn: Boolean = false,
    val declined: Boolean = false,
    // null = not answered.
    val hasItem: Boolean? = null,
    val dueOn: String? = null,
    val lastDoneOn: String? = null,
    val notifiedFor: String? = null,
)
