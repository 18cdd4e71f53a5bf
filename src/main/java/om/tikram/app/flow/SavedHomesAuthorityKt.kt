@file:JvmName("SavedHomesAuthorityKt")

package om.tikram.app.flow

import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.SessionState

// Captures the customer household authority of the active context, or null
// when the signed-in identity, the selection epoch or the context itself is
// not proven.
internal fun captureSavedHomesAuthority(
    session: SessionState,
    active: UserContext?,
    listedContexts: List<UserContext>,
    selectionVersion: Long,
    selectionEpoch: Long?,
): SavedHomesAuthority? {
    // A blank verified user id never counts as proof.
    val verifiedUserId = session.verifiedUserId?.takeIf { it.isNotBlank() } ?: return null
    val epoch = selectionEpoch ?: return null
    // An epoch that differs from the current selection version yields null, so a stale selection
    // never produces authority.
    if (!session.signedIn || session.userId != verifiedUserId || epoch != selectionVersion) {
        return null
    }
    val currentUser = session.me ?: return null
    if (currentUser.id != verifiedUserId) return null
    val context = active ?: return null
    val householdId = context.householdId?.takeIf { it.isNotBlank() } ?: return null
    val key = context.key?.takeIf { it.isNotBlank() } ?: return null
    if (context.kind != "customer") return null
    val role = context.role ?: return null
    // Any other role, including blank, yields null rather than a fallback role.
    if (role !in setOf("owner", "member", "staff", "guest")) return null

    // The active context must appear exactly once in both the listed and the
    // /me contexts.
    if (listedContexts.count { candidate -> candidate.sameSavedHomesAuthorityIdentityAs(context) } != 1) return null
    if (currentUser.contexts.count { candidate -> candidate.sameSavedHomesAuthorityIdentityAs(context) } != 1) return null

    return SavedHomesAuthority(
        userId = verifiedUserId,
        authGeneration = session.authGeneration,
        contextKey = key,
        householdId = householdId,
        role = role,
        selectionVersion = selectionVersion,
        selectionEpoch = epoch,
    )
}

// Checks that the active context is a well-shaped pro/ops context of the
// verified user, listed exactly once in both the listed and the /me contexts.
internal fun isVerifiedListedNonCustomerContext(
    session: SessionState,
    active: UserContext?,
    listedContexts: List<UserContext>,
    selectionVersion: Long,
    selectionEpoch: Long?,
): Boolean {
    val verifiedUserId = session.verifiedUserId?.takeIf { it.isNotBlank() } ?: return false
    if (!session.signedIn || session.userId != verifiedUserId) return false
    val epoch = selectionEpoch ?: return false
    val currentUser = session.me ?: return false
    if (currentUser.id != verifiedUserId || epoch != selectionVersion) return false
    val context = active ?: return false
    if (context.role.isNullOrBlank()) return false
    // Any kind other than pro or ops is rejected; an ops context carries neither merchant nor
    // household.
    val acceptedShape = when (context.kind) {
        // A pro context must carry a merchant and no household.
        "pro" -> !context.merchantId.isNullOrBlank() && context.householdId.isNullOrBlank()
        "ops" -> context.merchantId.isNullOrBlank() && context.householdId.isNullOrBlank()
        else -> false
    }
    if (!acceptedShape) return false
    if (listedContexts.count { candidate -> candidate.sameNonCustomerAuthorityIdentityAs(context) } != 1) return false
    return currentUser.contexts.count { candidate -> candidate.sameNonCustomerAuthorityIdentityAs(context) } == 1
}

private fun UserContext.sameNonCustomerAuthorityIdentityAs(other: UserContext): Boolean =
    other.key == key &&
        other.kind == kind &&
        other.householdId == householdId &&
        other.merchantId == merchantId &&
        other.role == role

/**
 * Matches on all five fields, so the same key with a changed role, household or merchant counts as
 * a different context.
 */
private fun UserContext.sameSavedHomesAuthorityIdentityAs(other: UserContext): Boolean =
    other.key == key &&
        other.kind == kind &&
        other.householdId == householdId &&
        other.merchantId == merchantId &&
        other.role == role

/**
 * A null expected authority never matches, even when current is also null.
 */
internal fun savedHomesAuthorityMatches(
    expected: SavedHomesAuthority?,
    current: SavedHomesAuthority?,
): Boolean = expected != null && expected == current

// True when the active context, a /me household or any known customer
// context already names a household.
internal fun hasExistingCustomerHousehold(
    session: SessionState,
    active: UserContext?,
    listedContexts: List<UserContext>,
): Boolean {
    // The active context's kind is not checked here, so any active context naming a household
    // counts.
    if (!active?.householdId.isNullOrBlank()) return true
    if (session.me?.households.orEmpty().any { household -> !household.id.isNullOrBlank() }) return true
    // Both the /me contexts and the listed ones are searched, but only customer contexts count.
    val listId = session.me?.contexts.orEmpty()
    return (listId + listedContexts).any { context -> context.kind == "customer" && !context.householdId.isNullOrBlank() }
}

internal fun isVerifiedFirstHouseholdCustomerSetup(
    session: SessionState,
    active: UserContext?,
    listedContexts: List<UserContext>,
): Boolean {
    val userId = session.verifiedUserId?.takeIf { it.isNotBlank() } ?: return false
    if (!session.signedIn || session.userId != userId) return false
    val currentUser = session.me ?: return false
    if (currentUser.id != userId) return false
    // Setup is only accepted in the customer app, and only while no household is known from any
    // source.
    if (session.app != "customer" || hasExistingCustomerHousehold(session, active, listedContexts)) return false

    return when (active) {
        // A verified identity without any active context may still set up
        // its first household.
        null -> true
        else -> {
            if (active.kind != "customer" || !active.householdId.isNullOrBlank()) return false
            // A household-less customer context must still appear exactly once in both lists.
            if (listedContexts.count { candidate -> candidate.sameSetupStyleAuthorityIdentityAs(active) } != 1) return false
            currentUser.contexts.count { candidate -> candidate.sameSetupStyleAuthorityIdentityAs(active) } == 1
        }
    }
}

private fun UserContext.sameSetupStyleAuthorityIdentityAs(other: UserContext): Boolean =
    other.key == key &&
        other.kind == kind &&
        other.householdId == householdId &&
        other.merchantId == merchantId &&
        other.role == role

internal fun captureSetupStyleAuthority(
    session: SessionState,
    active: UserContext?,
    listedContexts: List<UserContext>,
    selectionVersion: Long,
    selectionEpoch: Long?,
): SetupStyleAuthority? {
    val epoch = selectionEpoch ?: return null
    if (epoch != selectionVersion) return null

    // A captured household authority wins; the first-household path is only tried when none is
    // captured.
    captureSavedHomesAuthority(session, active, listedContexts, selectionVersion, epoch)?.let { saved ->
        return SetupStyleAuthority(
            userId = saved.userId,
            authGeneration = saved.authGeneration,
            contextKey = saved.contextKey,
            householdId = saved.householdId,
            role = saved.role,
            selectionVersion = saved.selectionVersion,
            selectionEpoch = saved.selectionEpoch,
        )
    }

    if (!isVerifiedFirstHouseholdCustomerSetup(session, active, listedContexts)) return null
    // Already proven non-blank by the setup check; read again to get a non-null value.
    val userId = session.verifiedUserId?.takeIf { it.isNotBlank() } ?: return null
    return SetupStyleAuthority(
        userId = userId,
        authGeneration = session.authGeneration,
        // A null key here means no context is bound yet.
        contextKey = active?.key,
        householdId = null,
        role = null,
        selectionVersion = selectionVersion,
        selectionEpoch = epoch,
    )
}

// An exact authority match keeps the cached access; otherwise a known current
// role gets pending access, verified non-customer contexts and verified
// first-household setup get full access, and everything else falls back to
// staff access.
internal fun effectiveHouseholdAccess(
    current: SavedHomesAuthority?,
    cachedAuthority: SavedHomesAuthority?,
    cached: HouseholdAccess,
    currentRole: HouseholdRole?,
    hasExistingHousehold: Boolean,
    verifiedFirstHouseholdSetup: Boolean = false,
    verifiedListedNonCustomerContext: Boolean = false,
): HouseholdAccess =
    when {
        // Order matters: an exact match keeps the cached access before any role-based pending
        // access, and the non-customer and setup branches apply only when no customer authority
        // was captured.
        current != null && current == cachedAuthority -> cached
        current != null && currentRole != null -> pendingHouseholdAccess(currentRole)
        current == null && verifiedListedNonCustomerContext -> HouseholdAccess.FULL
        // Full access here also needs no existing household, even when the setup flag is true.
        current == null && verifiedFirstHouseholdSetup && !hasExistingHousehold -> HouseholdAccess.FULL
        else -> householdAccess(HouseholdRole.Staff)
    }

/**
 * A null expected authority never matches, even when current is also null.
 */
internal fun setupStyleAuthorityMatches(
    expected: SetupStyleAuthority?,
    current: SetupStyleAuthority?,
): Boolean = expected != null && expected == current
