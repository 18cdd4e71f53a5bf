package om.tikram.app.events

/**
 * Decides when an idle feed should stop itself.
 *
 * Stops only after [graceMs] of CONTINUOUS inactivity: any call with
 * [active] true resets the wait. [update] returns whether to stop now; call
 * it once per poll with the current activity and time.
 */
class IdleStopper(private val graceMs: Long = 30_000) {
    /**
     * Null while active and before the first idle call.
     */
    private var idleSince: Long? = null

    /** Returns true when the feed should stop: the consumer has been gone
     *  for the whole grace ending at [now]. */
    fun update(active: Boolean, now: Long): Boolean {
        if (active) {
            idleSince = null
            return false
        }
        // The first inactive call starts the wait. With graceMs 30000 and the first idle call at
        // now=1000, this returns true first at now >= 31000.
        val since = idleSince ?: now.also { idleSince = it }
        return now - since >= graceMs
    }
}
