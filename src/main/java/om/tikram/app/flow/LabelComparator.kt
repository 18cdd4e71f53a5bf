package om.tikram.app.flow

import kotlin.comparisons.compareValues

/** Orders keys by the label that [label] resolves for them from [options]. */
internal class LabelComparator<T>(
    private val options: List<T>,
    private val arabic: Boolean,
    private val label: (List<T>, Boolean, String) -> Comparable<*>?,
) : Comparator<String> {
    /**
     * Null labels sort before all others; the resolved labels must be mutually comparable.
     */
    override fun compare(left: String, right: String): Int = compareValues(
        label(options, arabic, left),
        label(options, arabic, right),
    )
}
