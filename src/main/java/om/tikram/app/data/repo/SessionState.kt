package om.tikram.app.data.repo

import om.tikram.app.data.model.Me

/** Snapshot of who is signed in and where they should be routed. */
data class SessionState(
    val signedIn: Boolean,
    val userId: String? = null,
    val me: Me? = null,
    /** Resolved next surface. */
    val next: String? = null,
    /** Whether the signed session is bound to this device. */
    val deviceRegistered: Boolean = false,
    /** Whether a local PIN is set. */
    val hasPin: Boolean = false,
    /** The app identity; null when it is not known. */
    val app: String? = null,
    /** The server identity for the last successful credential. */
    val verifiedUserId: String? = null,
    /** Monotonic account epoch. */
    val authGeneration: Long = 0L,
)
