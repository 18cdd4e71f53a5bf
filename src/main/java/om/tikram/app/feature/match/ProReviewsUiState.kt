package om.tikram.app.feature.match

/**
 * Full reviews screen state; only header, rows and more are required, the rest default to not
 * loading and no chips.
 */
data class ProReviewsUiState(
    val header: ProReviewsHeader,
    val rows: List<ProReviewUi>,
    val more: Boolean, // more reviews can be loaded
    val loadingMore: Boolean = false, // true while the next page is loading
    // Translation status note, shown together with [languageName].
    val note: TranslationNote = TranslationNote.NotAvailable,
    val languageName: String = "",
    // Review topic chips; empty until the data is available.
    val chips: List<ReviewChipUi> = emptyList(),
    val emptyTrade: Boolean = false,
    val canShowAll: Boolean = false,
)
