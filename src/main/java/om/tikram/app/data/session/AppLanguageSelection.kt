/*
 * Writes each selection to the local store at once and syncs it to the server from one background
 * loop. Session-state emissions and select calls both post to a conflated channel, so bursts
 * collapse into one pending syncLatest pass. The lock guards desiredLanguage and revision
 * together, and select bumps revision so a pass can tell whether its snapshot is still current.
 */
package om.tikram.app.data.session

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.design.AppLanguage

/**
 * Persists an offline selection immediately, then retries only the latest pending value while the
 * same signed-in account still owns that session. A new explicit selection supersedes an older
 * pending or in-flight request, while server failure never discards local persistence.
 */
class AppLanguageSelection(
    private val store: SessionStore,
    private val session: SessionRepository,
    scope: CoroutineScope,
    private val retryDelayMillis: Long = 1_000L,
) {
    private val lock = Any()
    private var desiredLanguage: String? = store.language
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var revision = 0L

    init {
        require(retryDelayMillis > 0)
        scope.launch {
            session.state.collect { wake.trySend(Unit) }
        }
        scope.launch {
            // Passes run one after another, so two server updates for this instance never overlap.
            for (ignored in wake) syncLatest()
        }
    }

    fun select(language: String) {
        store.language = language
        synchronized(lock) {
            desiredLanguage = language
            revision++
        }
        wake.trySend(Unit)
    }

    private suspend fun syncLatest() {
        var retryDelay = retryDelayMillis
        while (true) {
            // Reads language and revision in one locked step so the pair always matches.
            val (language, selectedRevision) = synchronized(lock) { desiredLanguage to revision }
            val requested = language ?: return
            val state = session.state.value
            val owner = state.verifiedUserId ?: return
            // Exits without sending unless the loaded profile belongs to the verified signed-in
            // user.
            if (!state.signedIn || state.me?.id != owner) return

            val wireLanguage = AppLanguage.api(requested)
            // The server already holds this value; loop again only if a newer selection arrived
            // meanwhile.
            if (state.me?.language == wireLanguage) {
                if (synchronized(lock) { revision == selectedRevision }) return
                continue
            }
            try {
                session.updateMe(language = wireLanguage)
                if (synchronized(lock) { revision == selectedRevision }) return
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                val latestState = session.state.value
                // A stale failure loops straight back to re-read the new selection or session,
                // with no wait.
                val stale =
                    synchronized(lock) { revision != selectedRevision } ||
                        latestState.authGeneration != state.authGeneration ||
                        latestState.verifiedUserId != owner
                if (!stale) {
                    // Back off, but wake early if a new selection or session change arrives.
                    withTimeoutOrNull(retryDelay) { wake.receive() }
                    // With the default 1000 ms the waits go 1000, 2000, 4000 and so on, capped at
                    // 30000.
                    retryDelay = (retryDelay * 2).coerceAtMost(30_000L)
                }
            }
        }
    }
}
