/*
 * Keeps session values in memory only, each held in its own Compose mutable state so that
 * composables reading a property recompose when it is set. Only the language and access token can
 * be set through the constructor. The other properties start as null, false or a fresh FlowIds.
 * Nothing here is persisted.
 */
package om.tikram.app.data.session

import androidx.compose.runtime.mutableStateOf

/** In-memory [SessionStore] backed by Compose state. */
class MemorySessionStore(
    language: String? = null,
    accessToken: String? = null,
) : SessionStore {
    /**
     * There is one state object per property, so assigning one property only notifies the readers
     * of that property.
     */
    private val languageState = mutableStateOf(language)
    private val accessTokenState = mutableStateOf(accessToken)
    private val refreshTokenState = mutableStateOf<String?>(null)
    private val nameState = mutableStateOf<String?>(null)
    private val hasHomeState = mutableStateOf(false)
    private val hasWhatsAppHistoryState = mutableStateOf(false)
    private val aiConsentState = mutableStateOf<String?>(null)
    private val proAiTranslateState = mutableStateOf<String?>(null)
    /**
     * The default structural equality policy of mutableStateOf means that assigning an equal value
     * notifies no one.
     */
    private val flowIdsState = mutableStateOf(FlowIds())
    private val dismissedLatestClientState = mutableStateOf<Int?>(null)
    private val licenceStatementsState = mutableStateOf<String?>(null)
    private val pendingPlaceState = mutableStateOf<String?>(null)

    /**
     * The setters write straight through, with no validation or coupling between properties.
     */
    override var language: String?
        get() = languageState.value
        set(value) { languageState.value = value }
    override var accessToken: String?
        get() = accessTokenState.value
        set(value) { accessTokenState.value = value }
    override var refreshToken: String?
        get() = refreshTokenState.value
        set(value) { refreshTokenState.value = value }
    override var name: String?
        get() = nameState.value
        set(value) { nameState.value = value }
    override var hasHome: Boolean
        get() = hasHomeState.value
        set(value) { hasHomeState.value = value }
    override var hasWhatsAppHistory: Boolean
        get() = hasWhatsAppHistoryState.value
        set(value) { hasWhatsAppHistoryState.value = value }
    override var aiConsent: String?
        get() = aiConsentState.value
        set(value) { aiConsentState.value = value }
    override var proAiTranslate: String?
        get() = proAiTranslateState.value
        set(value) { proAiTranslateState.value = value }
    override var flowIds: FlowIds
        get() = flowIdsState.value
        set(value) { flowIdsState.value = value }
    override var dismissedLatestClient: Int?
        get() = dismissedLatestClientState.value
        set(value) { dismissedLatestClientState.value = value }
    override var licenceStatements: String?
        get() = licenceStatementsState.value
        set(value) { licenceStatementsState.value = value }
    override var pendingPlace: String?
        get() = pendingPlaceState.value
        set(value) { pendingPlaceState.value = value }
}
