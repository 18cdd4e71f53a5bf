/*
 * Keeps a household-join deep link across sign-in and ties it to one user, with storage supplied
 * through the read, write and clearStored functions. Session updates clear a link whose owner no
 * longer matches, retain stores a link, and restore returns it while it is fresh. takeIfUnlocked
 * hands the link out and removes the stored copy.
 */
package om.tikram.app.notify

import om.tikram.app.data.repo.SessionState

/** Pending household invite opened before sign-in. Ownership is captured locally rather than
 *  inferred after restore; any mismatch or failed write clears the stored link. */
class PendingHouseholdLink(
    private val read: () -> StoredHouseholdLink?,
    private val write: (StoredHouseholdLink) -> Boolean,
    private val clearStored: () -> Boolean,
    private val lifetimeMs: Long = LIFETIME_MS,
) {
    /**
     * Set by clear or a failed retain write, and reset by a successful retain; while set, restore
     * returns null.
     */
    private var invalidated = false
    private var session = SessionState(false)

    @Synchronized fun updateSession(next: SessionState) {
        val stored = read()
        val owner = stored?.ownerId
        // An owned link ends on sign-out, on an auth generation change while signed in, or on
        // either id differing from the owner.
        val ended = owner != null && (
            !next.signedIn || (session.signedIn && session.authGeneration != next.authGeneration) ||
                (next.userId?.let { it != owner } == true) || (next.verifiedUserId?.let { it != owner } == true))
        if (ended) clear()
        else if (stored != null && owner == null && next.signedIn) {
            val verified = next.verifiedUserId ?: next.userId
            if (verified == null || !write(stored.copy(ownerId = verified))) clear()
        }
        session = next
    }

    @Synchronized fun retain(link: DeepLink, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (link.route != "rn-household-join" || link.householdCode.isNullOrBlank()) return false
        // Signed in with no id at all means nothing is stored.
        val owner = if (session.signedIn) session.verifiedUserId ?: session.userId ?: return false else null
        val saved = write(StoredHouseholdLink(link.toUri(), nowMs, owner))
        invalidated = !saved
        return saved
    }

    @Synchronized fun restore(
        nowMs: Long = System.currentTimeMillis(),
    ): DeepLink? {
        if (invalidated) return null
        val stored = read() ?: return null
        val age = nowMs - stored.savedAtMs
        // A negative age, such as saved at 1000 and now 500, fails the range and clears the link,
        // as does any age above lifetimeMs.
        val retained = if (age in 0..lifetimeMs) DeepLink.parse(stored.uri) else null
        if (retained != null && retained.route == "rn-household-join" && !retained.householdCode.isNullOrBlank()) return retained
        clear()
        return null
    }

    @Synchronized fun takeIfUnlocked(route: String?, nowMs: Long = System.currentTimeMillis()): DeepLink? {
        if (!InAppRouter.unlocked(route)) return null
        val owner = read()?.ownerId ?: return null
        // Only a verified id match counts; a matching userId alone is not enough.
        if (!(session.signedIn && session.verifiedUserId == owner)) return null
        val retained = restore(nowMs) ?: return null
        // The link is returned only when clearStored reports that the stored copy was removed.
        return retained.takeIf { clearStored() }
    }

    @Synchronized fun clear(): Boolean {
        invalidated = true
        return clearStored()
    }

    /**
     * 24 hours, which is 86,400,000 ms.
     */
    companion object { const val LIFETIME_MS = 24L * 60L * 60L * 1_000L }
}
