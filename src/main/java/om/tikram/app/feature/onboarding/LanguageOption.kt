package om.tikram.app.feature.onboarding

/** One row of the language list: an app-language code + its own-script name. */
data class LanguageOption(val code: String, val native: String)
