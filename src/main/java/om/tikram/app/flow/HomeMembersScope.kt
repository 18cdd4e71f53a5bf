/*
 * Runs home-members requests under the scope's auth generation and request context, and aborts
 * them when the scope is no longer current.
 */
package om.tikram.app.flow

import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.repo.AskRepository

/** True when [expected] is fully populated and still equals [current]. */
fun homeMembersScopeIsCurrent(
    expected: HomeMembersRequestScope,
    current: HomeMembersRequestScope?,
): Boolean = current != null &&
    expected.userId.isNotBlank() &&
    expected.contextKey.isNotBlank() &&
    expected.householdId.isNotBlank() &&
    expected.homeId.isNotBlank() &&
    expected == current

suspend fun <T> withHomeMembersRequest(
    ask: AskRepository,
    scope: HomeMembersRequestScope,
    isCurrent: () -> Boolean,
    action: suspend () -> T,
): T = ask.withAuthGeneration(scope.authGeneration) {
    ask.withRequestContext(scope.contextKey) {
        // The check runs after entering both wrappers, so a scope that went stale in the meantime
        // fails as an identity change before action runs.
        if (!isCurrent()) throw AuthIdentityChangedException()
        action()
    }
}
