package om.tikram.app.feature.context

/**
 * The context switcher state — the options the user can land in and which is active, plus the dev
 * personas toggle.
 */
data class ContextUiState(
    val options: List<ContextOption>,
    val activeId: String,
    val devPersonas: Boolean = false,
) {
    /**
     * Null when activeId matches no option. If ids repeat, the first one listed wins.
     */
    val active: ContextOption? get() = options.firstOrNull { it.id == activeId }
}
