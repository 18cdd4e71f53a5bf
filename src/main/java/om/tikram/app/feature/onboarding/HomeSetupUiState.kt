/*
 * Holds one immutable snapshot of the home-setup form, with every field defaulted for a blank
 * start.
 */
package om.tikram.app.feature.onboarding

/**
 * The defaults are an empty Villa form, not saving, with no error and no wilayat chosen.
 */
internal data class HomeSetupUiState(
    val name: String = "",
    val type: HomeType = HomeType.Villa,
    val wilayat: String? = null,
    val area: String = "",
    val saving: Boolean = false,
    val error: HomeError? = null,
    val pinSet: Boolean = false,
    val onboarding: Boolean = true,
    val town: String = "",
)
