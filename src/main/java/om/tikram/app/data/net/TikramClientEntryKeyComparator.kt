package om.tikram.app.data.net

import kotlin.comparisons.compareValues

/** Orders map entries by their key. */
private class TikramClientEntryKeyComparator<T> : Comparator<Map.Entry<String, *>> {
    /**
     * Keys are non-null Strings, so entries sort in plain lexicographic String order.
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int = compareValues(a.key, b.key)
}
