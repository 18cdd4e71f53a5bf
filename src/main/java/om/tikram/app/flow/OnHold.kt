package om.tikram.app.flow

/**
 * The "on hold" flag derived from a job's frozen reason: a job is on hold
 * when the reason is present and not blank.
 */
fun jobOnHold(frozenReason: String?): Boolean = !frozenReason.isNullOrBlank()
