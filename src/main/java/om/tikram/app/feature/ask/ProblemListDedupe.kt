package om.tikram.app.feature.ask

import java.util.Locale

/**
 * Keeps one row per leaf id, then one per visible label. On a clash the stricter
 * row wins: gas beats a danger note, which beats a safety cue.
 */
fun <T> dedupeProblemRows(
    rows: List<T>,
    leafId: (T) -> String,
    label: (T) -> String,
    strictness: (T) -> Int,
): List<T> {
    val stable = keepStrictest(rows, leafId, strictness)
    // The label pass runs on rows already unique by leaf id.
    return keepStrictest(stable, { visibleLabelKey(label(it)) }, strictness)
}

/**
 * For example, "  No   Power " becomes "no power".
 */
fun visibleLabelKey(label: String): String = label.trim().replace(Regex("\\s+"), " ").lowercase(Locale.ROOT)

/**
 * Gas is checked first, so a gas cue that also has a danger note still scores 3.
 */
fun ProblemNode.outcomeStrictness(): Int = when {
    cue == "gas" -> 3
    danger != null -> 2
    cue == "safety" -> 1
    else -> 0
}

private fun <T> keepStrictest(rows: List<T>, key: (T) -> String, strictness: (T) -> Int): List<T> {
    val kept = LinkedHashMap<String, T>()
    rows.forEach { row ->
        val k = key(row)
        val current = kept[k]
        // A tie keeps the earlier row. A stricter row keeps the first row's position, because
        // LinkedHashMap keeps insertion order on replace.
        if (current == null || strictness(row) > strictness(current)) kept[k] = row
    }
    return kept.values.toList()
}
