/*
 * Builds a Session from one response object; a missing first_run or has_whatsapp_history becomes
 * false, while the other scalars stay null when absent.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * Session response: the auth tokens plus the onboarding fields `firstRun`,
 * `deviceState` and `hasWhatsAppHistory`.
 */
data class Session(
    val tokens: Tokens,
    val userId: String?,
    val firstRun: Boolean,
    val deviceState: String?,
    val hasWhatsAppHistory: Boolean,
    val households: List<HouseholdSummary>,
    val contexts: List<UserContext>,
    val next: String?,
) {
    companion object {
        /**
         * Tokens are read from this same top-level object, not a nested one, and households and
         * contexts are mapped element by element through their own fromCmf.
         */
        fun fromCmf(o: CmfObject): Session = Session(
            tokens = Tokens.fromCmf(o),
            userId = o.string("user_id"),
            firstRun = o.bool("first_run") ?: false,
            deviceState = o.string("device_state"),
            hasWhatsAppHistory = o.bool("has_whatsapp_history") ?: false,
            households = o.objects("households") { HouseholdSummary.fromCmf(it) },
            contexts = o.objects("contexts") { UserContext.fromCmf(it) },
            next = o.string("next"),
        )
    }
}
