/*
 * Listing form state: kind and error start null, text fields empty, saving off.
 */
package om.tikram.app.feature.onboarding

internal data class WhoListedUiState(
    val kind: ListingKind? = null,
    val tradeName: String = "",
    val cr: String = "",
    val saving: Boolean = false,
    val error: ListingError? = null,
)
