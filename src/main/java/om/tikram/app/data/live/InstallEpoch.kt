package om.tikram.app.data.live

/** Pairs an install generation with the user it belongs to. */
private data class InstallEpoch(val generation: Long, val userId: String)
