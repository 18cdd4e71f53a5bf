package om.tikram.app.data.net

import kotlinx.coroutines.withContext

/** Variante à partir d’un [ContextRequestSnapshot] complet, validé par [TikramClient.contextRequestIsCurrent]. */
internal suspend fun <T> TikramClient.withRequestContext(
    snapshot: ContextRequestSnapshot,
    action: suspend () -> T,
): T = withContext(
    TikramClient.ExpectedRequestContext(snapshot) { contextRequestIsCurrent(snapshot) },
) {
    // Here currency comes from contextRequestIsCurrent(snapshot), checked before and after action.
    requireRequestCurrent()
    action().also { requireRequestCurrent() }
}
