package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import om.tikram.app.R
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.IconName
import om.tikram.app.feature.roles.RoleTab

/**
 * Keeps the role access in model.roles matched to the current saved-homes authority, then sends
 * the user to a staff route or home when that access calls for it.
 */
@Composable fun RoleGuard(model: FlowModel, route: String?, root: (String) -> Unit) {
    val context by model.backend.contexts.active.collectAsStateWithLifecycle()
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val selectionChanges = model.backend.contexts.selectionChanges
    // Long.MIN_VALUE is only the value used before the flow emits; with no selectionChanges flow
    // the epoch stays null and never restarts the effect.
    val selectionEpoch = selectionChanges?.collectAsStateWithLifecycle(Long.MIN_VALUE)?.value
    val authority = model.currentSavedHomesAuthority()
    // A change in any key cancels the running effect, including a retry loop, so a fetch never
    // keeps running for an old context, session or authority.
    LaunchedEffect(context?.key, session.authGeneration, session.verifiedUserId, selectionEpoch, authority) {
        // With no authority, access is reset: a signed-in user with an existing customer household
        // gets the Staff preset, and everyone else gets FULL.
        if (authority == null) {
            val customerCandidate =
                session.signedIn && hasExistingCustomerHousehold(session, context, model.backend.contexts.contexts.value)
            model.roles.households = emptyList()
            model.roles.access = if (customerCandidate) householdAccess(HouseholdRole.Staff) else HouseholdAccess.FULL
            model.roles.accessKey = null
            model.rolesAccessAuthority = null
            return@LaunchedEffect
        }
        if (context == null) return@LaunchedEffect
        // The request is stale once the selection, authority, auth generation or active context has moved on.
        fun current() =
            selectionChanges?.value == authority.selectionEpoch &&
                model.currentSavedHomesAuthority() == authority &&
                model.backend.session.state.value.authGeneration == authority.authGeneration &&
                model.backend.contexts.active.value?.key == authority.contextKey
        // An unknown role string leaves the roles state as it was.
        val active = HouseholdRole.of(authority.role) ?: return@LaunchedEffect
        model.roles.households = emptyList()
        // Pending access is set before the call, so RightsWait shows loading until the rights
        // arrive.
        model.roles.access = pendingHouseholdAccess(active)
        model.roles.accessKey = authority.contextKey
        model.rolesAccessAuthority = authority
        // Retry with doubling backoff, capped at 30 s, while rights are still pending for this authority.
        var backoff = 2_000L
        while (true) {
            // The call receives ::current as its staleness check; a successful call ends the loop.
            try { model.backend.ask.withRequestContext(authority.contextKey) { RoleGuardAuthCall(model, authority, ::current, active)() }; break }
            catch (cancelled: CancellationException) { throw cancelled }
            catch (_: Exception) { if (!model.roles.access.rightsPending || !current()) break else { delay(backoff); backoff = (backoff * 2).coerceAtMost(30_000L) } }
        }
    }
    val access = model.currentHouseholdAccess()
    LaunchedEffect(route, access) {
        val staffRoute = staffRoute(route, access)
        // A staff route wins over the blocked check, so the notice is shown only when no staff
        // route applies.
        if (staffRoute != null) root(staffRoute)
        else if (routeBlocked(route, access)) {
            model.notice = Notice(if (access.showPrices) R.string.rn_pay_owner_only else R.string.rn_staff_no_prices)
            root(model.homeRoute())
        }
    }
}

@Composable fun RightsWait(model: FlowModel, route: String, content: @Composable () -> Unit) {
    val access = model.currentHouseholdAccess()
    // Blocked routes also show loading, so their content never appears before RoleGuard redirects.
    if (waitsForRights(route, access) || routeBlocked(route, access)) StatusScreen(Remote.Loading, null)
    else content()
}

@Composable
fun roleTabs(specs: List<TabSpec>, badges: Map<Int, Int> = emptyMap()): List<RoleTab> =
    specs.mapIndexed { index, spec -> RoleTab(stringResource(spec.label), spec.icon, badge = badges[index]) }

@Composable
fun customerTabs(): List<RoleTab> = roleTabs(CUSTOMER_TABS)
