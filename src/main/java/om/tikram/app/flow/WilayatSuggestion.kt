package om.tikram.app.flow

/**
 * One wilayat suggestion. Wilayats with an existing chip code are captured as
 * that chip; other wilayats are collapsed to the literal "other" chip, and the
 * localized wilayat name pre-fills the area field instead.
 */
data class WilayatSuggestion(
    val wilayat: String,
    val area: String,
    val town: String = "",
    val wilayaId: Int? = null,
    val wilayatAliases: Set<String> = emptySet(),
    val canonicalWilayatCode: String? = null,
) {
    companion object {
        fun from(feature: OmanWilayat, language: String = "en"): WilayatSuggestion {
            val chipCode = feature.existingChipCode
            // Chip code if present, else the English name minus "Wilayat "; e.g. "Wilayat Nizwa"
            // gives "Nizwa".
            val canonicalCode = chipCode ?: feature.nameEn.removePrefix("Wilayat ")
            return if (chipCode != null) {
                // A chip code identifies the wilayat by itself, so area stays empty and no aliases
                // are added.
                WilayatSuggestion(
                    wilayat = chipCode,
                    area = "",
                    wilayaId = feature.wilayaId,
                    canonicalWilayatCode = canonicalCode,
                )
            } else {
                // Only "ar" selects the Arabic name; any other language gets the English one.
                val area = if (language == "ar") {
                    feature.nameAr.removePrefix("ولاية ")
                } else {
                    feature.nameEn.removePrefix("Wilayat ")
                }
                // Both normalized names are kept as aliases because the "other" chip alone does
                // not identify the wilayat.
                WilayatSuggestion(
                    wilayat = "other",
                    area = area,
                    wilayaId = feature.wilayaId,
                    wilayatAliases = setOf(
                        normalizePlace(feature.nameEn),
                        normalizePlace(feature.nameAr),
                    ),
                    canonicalWilayatCode = canonicalCode,
                )
            }
        }
    }
}
