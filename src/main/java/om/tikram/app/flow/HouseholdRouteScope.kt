package om.tikram.app.flow

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import om.tikram.app.data.model.Household
import om.tikram.app.data.repo.Remote

/** Reads the selected home id. */
internal inline fun MutableState<String?>.selectedHomeIdOf(): String? = value

internal inline fun MutableState<String>.setSelectedHomeId(value: String) {
    this.value = value
}

/** Reads the current household remote state. */
internal inline fun State<Remote<Household>>.remoteHouseholdOf(): Remote<Household> = value

/**
 * Builds the request scope from the current session, active context and selected home,
 * or returns null when they no longer match the given identity and customer household.
 */
internal fun currentScope(
    model: FlowModel,
    userId: String?,
    authGeneration: Long,
    contextKey: String?,
    householdId: String?,
    selectedHomeId: MutableState<String?>,
): HomeMembersRequestScope? {
    val session = model.backend.session.state.value
    val context = model.backend.contexts.active.value ?: return null
    val entered = selectedHomeId.selectedHomeIdOf() ?: return null
    // A different verified user or auth generation means the request came from an earlier session,
    // so no scope is built.
    if (session.verifiedUserId != userId || session.authGeneration != authGeneration) return null
    // Only a customer context with the same key and household yields a scope; any other active
    // context returns null.
    if (context.key != contextKey || context.kind != "customer" || context.householdId != householdId) return null
    // The context selection version is read now, so the scope records which context selection it
    // was built under.
    return HomeMembersRequestScope(
        userId = userId.orEmpty(),
        authGeneration = authGeneration,
        contextKey = contextKey.orEmpty(),
        householdId = householdId.orEmpty(),
        homeId = entered,
        selectionVersion = model.backend.contexts.selectionVersion,
    )
}

/** Whether [expected] still matches the scope built from the current state. */
internal fun isScopeCurrent(
    expected: HomeMembersRequestScope,
    model: FlowModel,
    userId: String?,
    authGeneration: Long,
    contextKey: String?,
    householdId: String?,
    selectedHomeId: MutableState<String?>,
): Boolean = homeMembersScopeIsCurrent(
    expected,
    currentScope(
        model = model,
        userId = userId,
        authGeneration = authGeneration,
        contextKey = contextKey,
        householdId = householdId,
        selectedHomeId = selectedHomeId,
    ),
)
