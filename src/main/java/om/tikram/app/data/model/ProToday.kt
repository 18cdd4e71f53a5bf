package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** The "Today" board: the day's [jobs] and the [unassigned] ones. [openInvitations] is the count
 * of open invitations. */
data class ProToday(
    val date: String?,
    val jobs: List<JobCard>,
    val unassigned: List<JobCard>,
    val openInvitations: Int?,
) {
    companion object {
        /**
         * openInvitations stays an Int?, so an absent count is kept apart from zero.
         */
        fun fromCmf(o: CmfObject): ProToday = ProToday(
            date = o.string("date"),
            jobs = o.objects("jobs") { JobCard.fromCmf(it) },
            unassigned = o.objects("unassigned") { JobCard.fromCmf(it) },
            openInvitations = o.int_("open_invitations"),
        )
    }
}
