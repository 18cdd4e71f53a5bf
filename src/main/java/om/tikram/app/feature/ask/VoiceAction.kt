/*
 * Closed set of actions, each carrying a key string, so a when over them needs no else branch.
 */
package om.tikram.app.feature.ask

sealed interface VoiceAction {
    data class Toggle(override val key: String) : VoiceAction

    data class Seek(
        override val key: String,
        val fraction: Float,
    ) : VoiceAction

    data class Original(override val key: String) : VoiceAction

    data class Type(override val key: String) : VoiceAction

    val key: String
}
