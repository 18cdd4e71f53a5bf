/*
 * Carries sign-in state and context kind; round, job, lead, pause and category details default to
 * closed, empty, zero or unset.
 */
package om.tikram.app.events

data class WorkInputs(
    val signedIn: Boolean,
    val contextKind: String?,
    val roundOpen: Boolean = false,
    val jobs: List<JobWork> = emptyList(),
    val openLeads: Int = 0,
    val paused: Boolean = false,
    val category: String? = null,
)
