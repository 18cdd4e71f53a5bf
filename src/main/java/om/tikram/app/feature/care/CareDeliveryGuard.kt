package om.tikram.app.feature.care

import om.tikram.app.data.session.LocalStore

// Every revoke/finish bumps a generation number; a delivery pass captures it
// before reading anything and is refused if it moved. The post itself runs
// under the same lock the bumps take, so a revoke cannot land between the
// check and the side effect.
object CareDeliveryGuard {
    /**
     * Read and written only while holding lock.
     */
    private var generation: Long = 0
    private val lock = Any()

    /** Snapshot taken before a pass reads anything. A later revoke bumps the
     *  number; the check then fails. */
    fun generation(): Long = synchronized(lock) { generation }

    /**
     * Runs the side effect only while the generation is unchanged and
     * [stillOwner] holds, under the same lock the bumps take. Returns null
     * when it was refused.
     */
    fun <T> postIf(captured: Long, stillOwner: () -> Boolean, post: () -> T): T? =
        synchronized(lock) {
            // stillOwner is called only when the generation still matches, and inside the lock.
            if (captured != generation || !stillOwner()) null else post()
        }

    /** Bumps the generation, records the stored owner's token as revoked
     *  and cancels everything. */
    fun revoke(store: LocalStore, cancelAll: () -> Unit) = synchronized(lock) {
        // Any pass that captured the old number is refused from here on.
        generation++
        HomeCarePlan.storedOwner(store)?.let { store.put("home_care_revoked", HomeCarePlan.tokenOf(it)) }
        cancelAll()
    }

    /** Bumps the generation, clears the revoked marker when no owner is
     *  stored and cancels everything. */
    fun finish(store: LocalStore, cancelAll: () -> Unit) = synchronized(lock) {
        generation++
        if (HomeCarePlan.storedOwner(store) == null) store.put("home_care_revoked", null)
        cancelAll()
    }
}
