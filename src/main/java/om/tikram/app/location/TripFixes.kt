package om.tikram.app.location

/**
 * Live location reads while on the way to a job.
 */
interface TripFixes {
    fun permitted(): Boolean
    /**
     * The return type is non-null, so callers always get a fix.
     */
    fun latest(): TripFix
    fun start()
    fun stop()
}
