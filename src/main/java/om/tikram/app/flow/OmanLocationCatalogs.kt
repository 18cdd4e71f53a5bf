package om.tikram.app.flow

/**
 * Both place catalogs behind one resolution call. Either may be null when it could not be loaded.
 */
data class OmanLocationCatalogs(
    val wilayats: OmanWilayatCatalog?,
    val towns: OmanTownCatalog?,
) {
    /**
     * Without wilayats this is always null, even when towns loaded.
     */
    fun suggest(latitude: Double, longitude: Double, language: String): WilayatSuggestion? =
        wilayats?.suggestWithTown(latitude, longitude, language, towns)
}
