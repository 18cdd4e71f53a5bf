/*
 * Builds the household members screen for one customer context. Loading is keyed on user, auth
 * generation, context, household and selection version, and the reload tick. It returns either a
 * status or failure screen, a home picker, or a pane for one selected home. The selected home id
 * is saved across recreation and checked again on each recomposition against the latest homes.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.repo.Remote
import om.tikram.app.feature.roles.HomeMembersScreen
import om.tikram.app.navigation.RoleNav

// Household members route: loads the household for the verified customer
// context, keeps the selected home, and chooses the members screen, the
// status screen, or the failure screen to show.
@Composable
internal fun HomeMembersRouteScoped(
    model: FlowModel,
    nav: RoleNav,
    userId: String?,
    authGeneration: Long,
    contextKey: String?,
    householdId: String?,
    contextKind: String?,
    selectionVersion: Long,
) {
    val selectedHomeId = rememberSaveable { mutableStateOf<String?>(null) }
    val remote by rememberLoad(
        listOf(userId, authGeneration, contextKey, householdId, selectionVersion),
        model.reloadTick
    ) {
        // Any blank id, or a context kind other than "customer", fails the load with a 403
        // "not_permitted" before any fetch runs; this check also narrows the ids to non-null for
        // the code below.
        if (userId.isNullOrBlank() || contextKey.isNullOrBlank() || householdId.isNullOrBlank() || contextKind != "customer") {
            throw TikramApiException(
                "not_permitted",
                403,
                "A verified customer context is required"
            )
        }
        // The home slot holds "projection" here, while the per-home scope built further down holds
        // the selected home's id.
        val expected = HomeMembersRequestScope(
            userId,
            authGeneration,
            contextKey,
            householdId,
            "projection",
            selectionVersion
        )
        // The fetch is paired with a check that compares live backend state against the values
        // captured at launch.
        withHomeMembersRequest(
            model.backend.ask,
            expected,
            {
                // Session and context are read when the check runs, not when composing, so a
                // sign-out or context switch during the fetch makes the check false.
                val session = model.backend.session.state.value
                val context = model.backend.contexts.active.value
                session.verifiedUserId == userId &&
                    session.authGeneration == authGeneration &&
                    context?.key == contextKey &&
                    context.householdId == householdId &&
                    model.backend.contexts.selectionVersion == selectionVersion
            },
            suspend { fetchHousehold(model, householdId) }
        )
    }
    val household = remote.valueOrNull
    if (household == null || remote is Remote.Failed) {
        // Reaching this branch means there is no value yet it is neither failed nor loading: an
        // empty screen shows the send-failed message and a retry.
        if (remote !is Remote.Failed && remote !is Remote.Loading) {
            HomeMembersScreen(
                emptyList(),
                null,
                null,
                emptyList(),
                emptyList(),
                false,
                stringResource(R.string.hh_send_failed),
                false,
                userId,
                emptySet(),
                emptySet(),
                null,
                false,
                customerTabs(),
                nav.back,
                { onCustomerTab(model, nav, it) },
                { selectedHomeId.value = it },
                { model.retry() }
            )
        } else {
            // Loading and failure both go to the shared status screen, whose extra action
            // navigates to "rn-me".
            RoleStatus(
                model,
                remote,
                nav.back,
                { nav.go("rn-me") }
            )
        }
        return
    }
    val homes = household.homes
    // A reload can drop the saved home; for example, saved "h2" with homes [h1] resets the
    // selection to null, so the picker shows.
    if (selectedHomeId.value != null && homes.none { it.id == selectedHomeId.value }) {
        selectedHomeId.value = null
    }
    val selectedHome = homes.firstOrNull { it.id == selectedHomeId.value }
    // With nothing selected, only the home list is passed, and picking a home sets the saved id.
    if (selectedHome == null) {
        HomeMembersScreen(
            homes,
            null,
            null,
            emptyList(),
            emptyList(),
            false,
            null,
            false,
            userId,
            emptySet(),
            emptySet(),
            null,
            false,
            customerTabs(),
            nav.back,
            { onCustomerTab(model, nav, it) },
            { selectedHomeId.value = it },
            { model.retry() }
        )
        return
    }
    // These fallbacks only supply values to the scope; they do not check access.
    val request = HomeMembersRequestScope(
        userId ?: "",
        authGeneration,
        contextKey ?: "",
        householdId ?: "",
        selectedHome.id,
        selectionVersion
    )
    // When the request differs from the last one, Compose discards the pane's remembered state
    // instead of reusing it for another home or session.
    key(request) {
        HomeMembersHomePane(
            model,
            nav,
            household.id,
            selectedHome,
            homes,
            userId,
            request,
            {
                // This is evaluated on each call and includes the current selected home id, not
                // just the id captured here.
                isScopeCurrent(
                    request,
                    model,
                    userId,
                    authGeneration,
                    contextKey,
                    householdId,
                    selectedHomeId
                )
            },
            { selectedHomeId.value = it }
        )
    }
}
