package om.tikram.app.flow

import om.tikram.app.design.AppLanguage

/** Same-visit extras are shown only in these languages. */
object SameVisit {
    val LANGUAGES: Set<String> = setOf("en")

    /**
     * The device language goes through AppLanguage before the set lookup.
     */
    fun shown(language: String): Boolean = AppLanguage.fromDevice(language) in LANGUAGES
}
