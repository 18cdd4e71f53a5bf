package om.tikram.app.notify

import android.content.Context
import om.tikram.app.data.session.PrefsSessionStore
import om.tikram.app.data.session.SessionStore

// The single SessionStore shared by every caller in the process, created lazily on first use.
internal object ProcessSession {
    @Volatile private var store: SessionStore? = null

    /**
     * Double-checked: the volatile read skips the lock once set; applicationContext avoids holding
     * an Activity.
     */
    fun get(context: Context): SessionStore = store ?: synchronized(this) {
        store ?: PrefsSessionStore(context.applicationContext).also { store = it }
    }
}
