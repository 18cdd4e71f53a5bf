package om.tikram.app.events

/** Reads the system wall clock in milliseconds. */
internal class CurrentTimeMillis : () -> Long {
    /**
     * This is wall-clock time, so it can jump when the system time is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
