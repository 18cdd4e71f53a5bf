package om.tikram.app.feature.onboarding

/**
 * The language-pick screen: the languages on offer and the one selected.
 */
internal data class LanguageUiState(
    val options: List<LanguageOption>,
    val selected: String,
)
