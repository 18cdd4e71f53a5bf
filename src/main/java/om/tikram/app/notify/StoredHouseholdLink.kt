package om.tikram.app.notify

/** A household invite link kept across the app's restarts: its URL, when it was saved, and whose it is. */
data class StoredHouseholdLink(
    val uri: String,
    val savedAtMs: Long,
    /** Null while it was opened signed out and no one has claimed it yet. */
    val ownerId: String?,
)
