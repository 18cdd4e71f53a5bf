package om.tikram.app.flow

import om.tikram.app.data.model.JobCard

/** Awarded job card together with the scope it was read in. */
data class AwardedJobCardRead(
    val scope: AwardedJobCardReadScope,
    val card: JobCard,
)
