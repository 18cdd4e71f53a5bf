package om.tikram.app.notify

/**
 * Posts a notification only while the event's epoch and owner are still
 * current. [revoke] advances the epoch, so events from before it are dropped.
 */
class NotificationDeliveryFence {
    private var epoch = 0L

    @Synchronized
    fun epoch(): Long = epoch

    @Synchronized
    fun revoke(clear: () -> Unit) {
        epoch += 1
        clear()
    }

    @Synchronized
    fun postIfCurrent(
        eventEpoch: Long,
        eventOwner: NotificationOwner,
        watcherOwner: NotificationOwner,
        currentOwner: () -> NotificationOwner?,
        post: () -> Unit,
    ): Boolean {
        // All three checks and the post run under the same lock as revoke, so no revoke can land
        // between the check and the post. currentOwner is called while the lock is held.
        val current = eventEpoch == epoch &&
            eventOwner == watcherOwner &&
            currentOwner() == eventOwner
        if (!current) return false
        post()
        return true
    }
}
