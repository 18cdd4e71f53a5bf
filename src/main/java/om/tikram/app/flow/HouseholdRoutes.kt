package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.navigation.RoleNav

private const val STEP_INVITE = "invite"
private const val STEP_LIST = "list"

// Keyed on the verified user, auth generation, active context and selection version so the
// scoped members route is rebuilt whenever any of them changes.
@Composable fun HouseholdRoute(model: FlowModel, nav: RoleNav) {
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    // Read directly during composition rather than collected as a flow.
    val selectionVersion = model.backend.contexts.selectionVersion
    // householdId is keyed separately from the context key, so a household change under the same
    // key still resets member state; kind is passed but not keyed, so a kind-only change keeps it.
    key(session.verifiedUserId, session.authGeneration, active?.key, active?.householdId, selectionVersion) {
        HomeMembersRouteScoped(model, nav, session.verifiedUserId, session.authGeneration,
            active?.key, active?.householdId, active?.kind, selectionVersion)
    }
}

private const val STEP_PERMS = "perms"
private const val STEP_ROLE = "role"
