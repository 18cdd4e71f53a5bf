package om.tikram.app.data.net

import kotlinx.coroutines.withContext

/**
 * Exécute [action] dans le contexte du [snapshot], sous un [TikramClient.ExpectedGeneration]
 * lorsque [expectedGeneration] est présent.
 */
internal suspend fun <T> TikramClient.withCapturedRequestContext(
    expectedGeneration: Long?,
    expectedOwner: String?,
    snapshot: ContextRequestSnapshot,
    action: suspend () -> T,
): T {
    // Vérifie receiver réseau + contexte avant et après [action].
    suspend fun runWithContextScope(): T = withContext(
        TikramClient.ExpectedRequestContext(snapshot) { contextRequestIsCurrent(snapshot) },
    ) {
        requireAuthRequestCurrent()
        requireRequestContextCurrent()
        val result = action()
        // Checked again after action, which may suspend while state changes; the result is
        // returned only if both checks still pass.
        requireAuthRequestCurrent()
        requireRequestContextCurrent()
        result
    }

    return if (expectedGeneration != null) {
        // The generation element wraps the request context so action sees both; with a null
        // generation, expectedOwner is dropped.
        withContext(TikramClient.ExpectedGeneration(expectedGeneration, expectedOwner)) {
            runWithContextScope()
        }
    } else {
        runWithContextScope()
    }
}
