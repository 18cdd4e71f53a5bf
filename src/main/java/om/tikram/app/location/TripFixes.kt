package om.tikram.app.location

/**
 * Live location reads while on the way to a job.
 */
interface TripFixes {
    fun permitted(): Boolean
    /**
     * The newest fix, or null while none has arrived.
     */
    fun latest(): TripFix?
    fun start()
    fun stop()
}
