package om.tikram.app.feature.job

import om.tikram.app.design.AvatarKind

/** Assigned technician card data mapped for the job view. */
data class TechUi(
    val firstName: String,
    val name: String,
    val avatar: AvatarKind,
    /** Technician company label. */
    val company: String,
    /** Short form of the company name. */
    val companyShort: String,
)
