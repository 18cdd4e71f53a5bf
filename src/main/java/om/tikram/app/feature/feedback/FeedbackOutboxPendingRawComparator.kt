/*
 * Same ordering: createdAtMs ascending after casting both arguments to QueuedReport; other types
 * throw ClassCastException.
 */
package om.tikram.app.feature.feedback

class FeedbackOutboxPendingRawComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as QueuedReport).createdAtMs, (b as QueuedReport).createdAtMs)
}
