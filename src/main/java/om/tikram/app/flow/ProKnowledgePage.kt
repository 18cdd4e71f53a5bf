package om.tikram.app.flow

import om.tikram.app.design.AppLanguage
import om.tikram.app.feature.roles.MeRowKind

/** Gate for the pro knowledge page row. */
object ProKnowledgePage {
    /**
     * Compared against the language that AppLanguage.fromDevice returns, not the raw device
     * string.
     */
    val LANGUAGES: Set<String> = setOf("en")
    val ROLES: Set<String> = setOf("owner", "dispatcher")

    /**
     * Whether the page is offered: a pro session, an allowed role, and a device
     * language among [LANGUAGES].
     */
    fun offered(
        kind: String?,
        role: String?,
        language: String,
    ): Boolean = kind == "pro" &&
        role in ROLES &&
        AppLanguage.fromDevice(language) in LANGUAGES

    /** When [show] is set and the row is missing, inserts it after the company row (or first). */
    fun withRow(
        kinds: List<MeRowKind>,
        show: Boolean,
    ): List<MeRowKind> = if (!show || MeRowKind.Knowledge in kinds) {
        // Returned unchanged when hidden or already present, so repeated calls never add a second
        // row.
        kinds
    } else {
        // Example: [A, Company, B] becomes [A, Company, Knowledge, B]; with no Company row,
        // Knowledge goes first.
        kinds.indexOf(MeRowKind.Company).let { idx -> if (idx >= 0) idx + 1 else 0 }
            .let { at -> kinds.take(at) + MeRowKind.Knowledge + kinds.drop(at) }
    }
}
