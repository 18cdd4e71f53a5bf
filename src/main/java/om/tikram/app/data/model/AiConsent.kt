package om.tikram.app.data.model

/**
 * The AI-consent versioned-receipt vocabulary.
 *
 * A consent state is one DATA string, `<state>@<version>` — the recorded state and the
 * processing version travel as a unit.
 */
object AiConsent {
    const val KIND = "ai_processing_abroad"
    const val VERSION = "2026-09-ai-v1"

    /** The data value for consent granted at [version]. */
    fun granted(version: String = VERSION): String = "granted@$version"

    /** The data value for consent pending at [version]. */
    fun pending(version: String = VERSION): String = "pending@$version"

    /**
     * The version a recorded consent [record] was collected at. null = never recorded, an
     * unknown state or a blank version.
     */
    fun versionOf(record: String?): String? = when {
        record == null -> null
        // Only the first prefix is removed: "granted@v2" gives "v2", and "granted@a@b" gives
        // "a@b".
        record.startsWith("granted@") -> record.removePrefix("granted@")
        record.startsWith("pending@") -> record.removePrefix("pending@")
        else -> null
    }?.takeIf(String::isNotBlank)
}
