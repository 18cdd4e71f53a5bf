/*
 * Holds a language string alongside a WilayatSuggestion, which may be null.
 */
package om.tikram.app.flow

data class LocalizedWilayatSuggestion(
    val language: String,
    val suggestion: WilayatSuggestion?,
)
