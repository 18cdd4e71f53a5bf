package om.tikram.app.feature.home

/** Pure home-screen helpers, kept out of the composable tree so the display rules
 *  are unit-testable. */

/** Whether the "Bayti" card is shown in the hero stack. */
fun homeBaytiCardShown(): Boolean = true

/** Top headers show a bell only when there's something to read; otherwise they stay
 *  bare. */
fun homeBellShown(hasLatest: Boolean): Boolean = hasLatest

/** The card's summary line: the trimmed brief, or null when it is missing, blank, or
 *  only repeats the title (case-insensitively). */
fun homeCardSummary(title: String, brief: String?): String? {
    // A whitespace-only brief trims to empty and counts as missing.
    val trimmed = brief?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Both sides are trimmed, so title " Leak " and brief "leak" yield null.
    if (trimmed.equals(title.trim(), ignoreCase = true)) return null
    return trimmed
}

/** The strip always ends with the catch-all "All services" tile (keyed `more`).
 *  Traded `other` and `more` tiles are dropped; the extra tile is appended only when it
 *  isn't `other` and isn't already in the strip. */
fun withAllTile(
    traded: List<ServiceTile>,
    extra: ServiceTile?,
    moreLabel: String,
): List<ServiceTile> {
    val services = traded.filter { it.key != "other" && it.key != "more" }
    // The duplicate check runs against the already-filtered list, so an extra never appears twice.
    val xtra = extra?.takeIf { t -> t.key != "other" && services.none { it.key == t.key } }
    // Order is the traded tiles as given, then the extra, then `more`, so traded [a, other, b]
    // with extra c gives [a, b, c, more].
    return services + listOfNotNull(xtra) + ServiceTile("more", moreLabel)
}
