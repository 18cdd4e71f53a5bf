package om.tikram.app.data.session

/**
 * Persistent client state: the tokens, the chosen language, the cached name
 * and flags, the consents, the flow ids, the licence statements and a
 * pending place.
 */
interface SessionStore {
    /**
     * Only language decides this, and signOut leaves language set, so signing out does not bring
     * first launch back.
     */
    val firstLaunch: Boolean
        get() = language == null

    var language: String?

    var accessToken: String?
    var refreshToken: String?
    var name: String?
    var hasHome: Boolean

    var hasWhatsAppHistory: Boolean

    var aiConsent: String?

    /** The Pro per-message-translation consent, cleared at sign-out like [aiConsent]. */
    var proAiTranslate: String?

    var dismissedLatestClient: Int?
        get() = null
        set(_) {}

    var flowIds: FlowIds
        get() = FlowIds()
        set(_) {}

    var licenceStatements: String?
        get() = null
        set(_) {}

    var pendingPlace: String?
        get() = null
        set(_) {}

    val signedIn: Boolean
        get() = accessToken != null

    /**
     * Leaves language and dismissedLatestClient untouched; each reset goes through the
     * implementation's setter.
     */
    fun signOut() {
        accessToken = null
        refreshToken = null
        name = null
        hasHome = false
        hasWhatsAppHistory = false
        aiConsent = null
        proAiTranslate = null
        flowIds = FlowIds()
        licenceStatements = null
        pendingPlace = null
    }
}
