package om.tikram.app.flow

import om.tikram.app.data.model.UserContext

/**
 * Place label of the awarded job card.
 *
 * The label is returned only when the read belongs to the current scope, the
 * user is signed in and verified, the card's jobId matches the scope's
 * non-blank jobId, the active context is the scope's Pro context, AND the
 * contexts still contain that same Pro context. Otherwise null.
 */
fun currentAwardedBusinessPlaceName(
    read: AwardedJobCardRead?,
    remoteReady: Boolean,
    currentScope: AwardedJobCardReadScope?,
    activeContext: UserContext?,
    contexts: List<UserContext>,
): String? {
    val scope = currentScope ?: return null
    // Data class equality drops any read whose scope differs in any field, such as authGeneration
    // or reloadTick.
    if (!remoteReady || read == null || read.scope != scope) return null
    if (!scope.signedIn) return null
    if (scope.verifiedUserId.isNullOrBlank()) return null
    val ownerKey = scope.proContextKey
    if (ownerKey.isNullOrBlank()) return null
    // A blank jobId is rejected even when the card's jobId matches it.
    if (read.card.jobId != scope.jobId || scope.jobId.isBlank()) return null
    if (activeContext == null) return null
    if (activeContext.kind != "pro" || activeContext.key != ownerKey) return null
    if (contexts.none { it.kind == "pro" && it.key == ownerKey }) return null
    // A whitespace-only label returns null, not an empty string.
    return read.card.placeLabel?.trim()?.takeIf { it.isNotEmpty() }
}
