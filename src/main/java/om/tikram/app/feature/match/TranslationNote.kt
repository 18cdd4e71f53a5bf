package om.tikram.app.feature.match

/** How a shown comment reads at the edges (translated note, untranslated copy, nothing). */
enum class TranslationNote {
    /**
     * The three cases are exclusive, so an exhaustive when must handle each one.
     */
    None,
    Translated,
    NotAvailable,
}
