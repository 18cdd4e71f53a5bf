/*
 * Keeps session values in a private SharedPreferences file and mirrors each one in Compose mutable
 * state, loaded once at construction. Getters read only that state, so Compose readers recompose
 * when it changes. Setters update the state first, then persist. Most setters queue an
 * asynchronous apply, but flowIds, licenceStatements and pendingPlace block on commit. flowIds and
 * pendingPlace return early when the value is unchanged.
 */
package om.tikram.app.data.session

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The session state on a plain `SharedPreferences` file, mirrored in Compose
 * state so reads stay cheap and recompose observers on change.
 */
class PrefsSessionStore(
    context: Context,
) : SessionStore {
    /**
     * The application context is used so the store holds no reference to a shorter-lived context
     * that callers pass in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * Each value is read from the file once here; after that, getters never touch the file again.
     */
    private var languageState by mutableStateOf(prefs.getString(KEY_LANGUAGE, null))
    private var accessState by mutableStateOf(prefs.getString(KEY_ACCESS, null))
    private var refreshState by mutableStateOf(prefs.getString(KEY_REFRESH, null))
    private var nameState by mutableStateOf(prefs.getString(KEY_NAME, null))
    /**
     * A missing boolean key reads as false, which matches what signOut stores.
     */
    private var hasHomeState by mutableStateOf(prefs.getBoolean(KEY_HAS_HOME, false))
    private var hasWhatsAppState by mutableStateOf(prefs.getBoolean(KEY_HAS_WHATSAPP, false))
    private var aiConsentState by mutableStateOf(prefs.getString(KEY_AI_CONSENT, null))
    private var proAiTranslateState by mutableStateOf(prefs.getString(KEY_PRO_AI_TRANSLATE, null))
    /**
     * Stored as text and parsed back; "7" reads as 7, and text that does not parse reads as null.
     */
    private var dismissedLatestState by mutableStateOf(
        prefs.getString(KEY_DISMISSED_LATEST, null)?.toIntOrNull(),
    )
    /**
     * The lookup adds the flow prefix, so a flow key "x" is read from "flow_x".
     */
    private var flowState by mutableStateOf(
        FlowIds.read { key -> prefs.getString(FLOW_PREFIX + key, null) },
    )
    private var licenceState by mutableStateOf(prefs.getString(KEY_LICENCE, null))
    private var pendingPlaceState by mutableStateOf(prefs.getString(KEY_PENDING_PLACE, null))

    override var language: String?
        get() = languageState
        set(value) {
            // The state is set before the write, so observers see the new value even while the
            // apply is still pending.
            languageState = value
            // For SharedPreferences, putString with null removes the key, so clearing a value
            // deletes it from the file.
            prefs.edit().putString(KEY_LANGUAGE, value).apply()
        }

    override var accessToken: String?
        get() = accessState
        set(value) {
            accessState = value
            prefs.edit().putString(KEY_ACCESS, value).apply()
        }

    override var refreshToken: String?
        get() = refreshState
        set(value) {
            refreshState = value
            prefs.edit().putString(KEY_REFRESH, value).apply()
        }

    override var name: String?
        get() = nameState
        set(value) {
            nameState = value
            prefs.edit().putString(KEY_NAME, value).apply()
        }

    override var hasHome: Boolean
        get() = hasHomeState
        set(value) {
            hasHomeState = value
            prefs.edit().putBoolean(KEY_HAS_HOME, value).apply()
        }

    override var hasWhatsAppHistory: Boolean
        get() = hasWhatsAppState
        set(value) {
            hasWhatsAppState = value
            prefs.edit().putBoolean(KEY_HAS_WHATSAPP, value).apply()
        }

    override var aiConsent: String?
        get() = aiConsentState
        set(value) {
            aiConsentState = value
            prefs.edit().putString(KEY_AI_CONSENT, value).apply()
        }

    override var proAiTranslate: String?
        get() = proAiTranslateState
        set(value) {
            proAiTranslateState = value
            prefs.edit().putString(KEY_PRO_AI_TRANSLATE, value).apply()
        }

    override var dismissedLatestClient: Int?
        get() = dismissedLatestState
        set(value) {
            dismissedLatestState = value
            prefs.edit().apply {
                // null removes the key; otherwise the number is written as decimal text, the form
                // the initial toIntOrNull read expects.
                if (value == null) remove(KEY_DISMISSED_LATEST) else putString(KEY_DISMISSED_LATEST, value.toString())
            }.apply()
        }

    // Synchronous write, skipped when nothing changed.
    override var flowIds: FlowIds
        get() = flowState
        set(value) {
            // The early return relies on FlowIds equality; an equal value causes no state change
            // and no disk write.
            if (value == flowState) return
            flowState = value
            // One editor collects every put and remove that FlowIds.write emits, so they all land
            // in a single commit.
            val editor = prefs.edit()
            FlowIds.write(value) { key, text ->
                if (text == null) editor.remove(FLOW_PREFIX + key) else editor.putString(FLOW_PREFIX + key, text)
            }
            // commit blocks the calling thread until the file is written, and its success result
            // is discarded.
            editor.commit()
        }

    // Synchronous write.
    override var licenceStatements: String?
        get() = licenceState
        set(value) {
            licenceState = value
            // This setter has no equality check, so assigning the same value still triggers a
            // blocking write.
            prefs.edit().apply { if (value == null) remove(KEY_LICENCE) else putString(KEY_LICENCE, value) }.commit()
        }

    // Synchronous too, skipped when nothing changed.
    override var pendingPlace: String?
        get() = pendingPlaceState
        set(value) {
            // Skipping unchanged values avoids both the recomposition and the blocking commit.
            if (value == pendingPlaceState) return
            pendingPlaceState = value
            prefs.edit().apply {
                if (value == null) remove(KEY_PENDING_PLACE) else putString(KEY_PENDING_PLACE, value)
            }.commit()
        }

    companion object {
        /**
         * The file name differs from the one used by PrefsLocalStore, so the two stores never
         * share keys.
         */
        const val NAME = "tikram-session"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_ACCESS = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_NAME = "name"
        private const val KEY_HAS_HOME = "has_home"
        private const val KEY_HAS_WHATSAPP = "has_whatsapp_history"
        private const val KEY_AI_CONSENT = "ai_consent"
        private const val KEY_PRO_AI_TRANSLATE = "pro_ai_translate"
        private const val KEY_DISMISSED_LATEST = "dismissed_latest_client"
        /**
         * Each flow key is stored under this prefix, which keeps flow entries apart from the fixed
         * keys above.
         */
        private const val FLOW_PREFIX = "flow_"
        private const val KEY_LICENCE = "licence_statements"
        private const val KEY_PENDING_PLACE = "pending_place"
    }
}
