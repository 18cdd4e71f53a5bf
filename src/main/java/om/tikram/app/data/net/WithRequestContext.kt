package om.tikram.app.data.net

import kotlinx.coroutines.withContext

/**
 * Exécute [action] dans un [TikramClient.ExpectedRequestContext] construit à partir de [headers],
 * la validité étant donnée par [isCurrent]. La requête est vérifiée avant et après [action].
 */
internal suspend fun <T> TikramClient.withRequestContext(
    headers: Map<String, String>,
    isCurrent: () -> Boolean,
    action: suspend () -> T,
): T = withContext(
    TikramClient.ExpectedRequestContext(
        ContextRequestSnapshot(
            null,
            headers = headers.toMap(),
            selectionEpoch = -1L,
        ),
        isCurrent,
    ),
) {
    // Checked on entry and again after action, so a request that went stale meanwhile yields no
    // result.
    requireRequestCurrent()
    action().also { requireRequestCurrent() }
}
