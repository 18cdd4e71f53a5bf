package om.tikram.app.feature.feedback

import android.content.Context
import om.tikram.app.data.session.PrefsLocalStore

object FeedbackFlags {
    const val KEY_REMOTE = "feedback_enabled"

    /**
     * Build default, used when no remote value is stored.
     */
    val buildDefault: Boolean
        get() = true

    /**
     * A separate read flag is needed because null is itself a valid cached result.
     */
    @Volatile private var remoteCache: Boolean? = null
    @Volatile private var remoteRead = false

    /**
     * Effective flag: the remote value stored locally if any, else the build default.
     */
    fun isOn(context: Context): Boolean = remote(context) ?: buildDefault

    @Synchronized
    fun remote(context: Context): Boolean? {
        // Concurrent first calls are serialised; only one reads the store.
        if (!remoteRead) {
            // Anything other than "1" or "0" counts as no remote value.
            remoteCache = when (PrefsLocalStore(context.applicationContext).get(KEY_REMOTE)) {
                "1" -> true
                "0" -> false
                else -> null
            }
            remoteRead = true
        }
        return remoteCache
    }

    @Synchronized
    fun setRemote(context: Context, on: Boolean?) {
        // Null means no remote value, so isOn falls back to buildDefault.
        remoteCache = on
        remoteRead = true
        PrefsLocalStore(context.applicationContext)
            .put(KEY_REMOTE, on?.let { if (it) "1" else "0" })
    }
}
