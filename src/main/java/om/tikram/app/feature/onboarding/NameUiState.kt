package om.tikram.app.feature.onboarding

/** The name-card assembly as UI state. */
internal data class NameUiState(
    val name: String = "",
    val source: NameSource? = null,
    val saving: Boolean = false,
    val error: NameError? = null,
)
