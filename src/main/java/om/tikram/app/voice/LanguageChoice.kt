package om.tikram.app.voice

/** Which on-device language pack a voice language gets, as [VoiceLocales.choose] decides. */
sealed interface LanguageChoice {
    /** Installed: recognize with [tag]. */
    data class Ready(val tag: String) : LanguageChoice

    /** Installed but not yet usable. */
    data class Pending(val tag: String) : LanguageChoice

    /** Can be downloaded. */
    data class Downloadable(val tag: String) : LanguageChoice

    /** No pack for this language on this phone. */
    data object Missing : LanguageChoice
}
