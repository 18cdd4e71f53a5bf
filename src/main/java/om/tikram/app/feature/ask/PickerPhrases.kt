package om.tikram.app.feature.ask

/** Localizable phrases used by the problem picker. */
data class PickerPhrases(
    val wrongWithItem: String = "What's wrong with it?",
    val cleaning: String = "What do you need cleaned?",
    val painting: String = "What needs painting?",
    val appliance: String = "Which appliance?",
    val seen: String = "What have you seen?",
    val garden: String = "What needs doing in the garden?",
    val wrongWithCategory: String = "What's wrong with your %1\$s?",
    val names: Map<String, String> = defaultShortCategoryNames,
    val allServices: String = "All %1\$d",
)
