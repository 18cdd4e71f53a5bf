package om.tikram.app.feature.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.SessionStore
import om.tikram.app.update.VersionNotice
import om.tikram.app.update.decideVersion
import om.tikram.app.update.noticeFromTooOld

/**
 * The version-gate state the screens read, plus the handlers that set it.
 *
 * The decisions live in [decideVersion]. This holds the Compose state, applies a
 * notice to it, and owns the two user intents — dismiss a nudge, run the version
 * check. The state is read directly in composition, so any change recomposes the screen.
 */
class ClientUpdateHolder(private val ours: Int, private val session: SessionStore) {

    /** Show the hard update lock. */
    var block by mutableStateOf(false)
        private set

    /** Soft "update available" target, or null for no nudge. */
    var nudgeLatest by mutableStateOf<Int?>(null)
        private set

    /** Where the update lives. */
    var updateUrl by mutableStateOf<String?>(null)
        private set

    /** The backend's own update message. */
    var message by mutableStateOf("")
        private set

    /** Apply a version notice built from the min and latest version headers. */
    fun onHeaders(min: Int?, latest: Int?) {
        // With neither header there is nothing to decide, so the current state is left as is.
        if (min == null && latest == null) return
        apply(VersionNotice(min, latest))
    }

    /** A too-old error came back — set the lock and, if present, the URL/message. */
    fun onTooOld(error: TikramApiException) {
        apply(noticeFromTooOld(error))
        // The lock is forced after apply, whatever the decision, so the notice's URL and message
        // still apply.
        block = true
        nudgeLatest = null
    }

    /**
     * Fetch the client meta and apply its notice. A 426 or `client_too_old` error locks
     * via [onTooOld]; a network failure fails open (no nudge, no block).
     */
    suspend fun check(backend: TikramBackend) {
        try {
            apply(backend.clientMeta().notice())
        } catch (e: TikramApiException) {
            // Other API errors change nothing.
            if (e.status == 426 || e.code == "client_too_old") onTooOld(e)
        } catch (e: IOException) {
            // Can't reach the backend → fail open: no nudge, no block.
        }
    }

    /** "Later" — persist the dismissed latest version, hiding the nudge for it. */
    fun dismiss() {
        val latest = nudgeLatest ?: return
        // decideVersion receives this stored value on every later apply.
        session.dismissedLatestClient = latest
        nudgeLatest = null
    }

    private fun apply(notice: VersionNotice) {
        // Take the notice's url and message when present.
        notice.updateUrl?.takeIf { it.isNotBlank() }?.let { updateUrl = it }
        if (!notice.message.isNullOrBlank()) message = notice.message ?: ""

        val decision = decideVersion(ours, notice, session.dismissedLatestClient)
        // Nothing in this class clears the block, so a later permissive notice never unlocks it.
        if (decision.block) {
            block = true
            nudgeLatest = null
        } else if (!block) {
            // Only nudge when not already blocked.
            nudgeLatest = decision.nudgeLatest
        }
    }
}
