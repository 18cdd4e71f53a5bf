/*
 * Runs the accept-pro screen: it captures the expected invitation, context and auth values, loads
 * the lead and the technician roster under tokens built from them, and shows the lead body once it
 * arrives. Each read and each later action is checked against the current model scope, and the
 * roster has a refresh counter so that stale actions can be detected. Remembered lambdas are keyed
 * on the captured values, so a change in any of them replaces the checks the body holds.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.channelFlow
import om.tikram.app.feature.pro.ProTechnicianRosterUiState

// Accept-pro route: reads session, context and roster state, keeps the read tokens and
// the scope check in remembered state, and shows the lead content once it has loaded.
@Composable
fun ProAcceptRoute(model: FlowModel, back: () -> Unit, replace: (String) -> Unit, go: (String) -> Unit) {
    val invitationId = model.invitationId
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val activeContext by model.backend.contexts.active.collectAsStateWithLifecycle()
    val contexts by model.backend.contexts.contexts.collectAsStateWithLifecycle()
    val contextVersion = model.backend.contexts.selectionVersion
    val expectedContextKey = activeContext?.key
    val expectedMerchantId = activeContext?.merchantId
    val expectedRole = activeContext?.role
    val expectedUserId = session.verifiedUserId
    val expectedAuthGeneration = session.authGeneration
    // Whenever any field differs from the previous composition, this is a new remember key, so
    // both the lead token and the roster token are rebuilt.
    val readScope = ProAcceptReadScope(
        invitationId = invitationId,
        contextKey = expectedContextKey,
        merchantId = expectedMerchantId,
        role = expectedRole,
        selectionVersion = contextVersion,
        signedIn = session.signedIn,
        userId = session.userId,
        verifiedUserId = expectedUserId,
        authGeneration = expectedAuthGeneration,
    )
    // Compares the values captured in this composition with the model's live scope, so a lambda
    // held past a context or auth change returns false.
    val currentScope = remember(model, invitationId, expectedContextKey, expectedMerchantId, expectedRole, contextVersion, expectedUserId, expectedAuthGeneration) {
        {
            model.currentProAcceptScopeMatches(
                invitationId = invitationId,
                contextKey = expectedContextKey,
                merchantId = expectedMerchantId,
                role = expectedRole,
                contextVersion = contextVersion,
                userId = expectedUserId,
                authGeneration = expectedAuthGeneration,
            )
        }
    }
    val leadToken = remember(readScope) { ProAcceptReadToken(readScope) }
    // Always holds the newest lead token, so a lambda built with an older token can tell that it
    // has been superseded.
    val latestLeadToken = rememberUpdatedState(leadToken)
    // The body receives this state, and changing it produces a new roster token.
    val rosterRefreshTick = remember { mutableIntStateOf(0) }
    val displayedRosterTick = rosterRefreshTick.intValue
    // Each refresh tick yields a fresh roster token, which triggers a new roster load.
    val rosterToken = remember(displayedRosterTick, readScope) { ProAcceptReadToken(readScope) }
    // Checks both the scope and that this lambda's token is still equal to the newest one.
    val leadCurrent = remember(currentScope, leadToken, latestLeadToken) {
        { currentScope() && leadToken == latestLeadToken.value }
    }
    // Actions are only valid while the lead is current and the roster has not been refreshed since.
    val actionCurrent = remember(leadCurrent, displayedRosterTick) {
        { leadCurrent() && rosterRefreshTick.intValue == displayedRosterTick }
    }
    // Builds a new channel flow per call; leadReadFlow sends its results through this producer.
    val leadFlow = remember(currentScope, invitationId, expectedContextKey, model, expectedAuthGeneration, leadToken) {
        {
            channelFlow {
                leadReadFlow(
                    currentScope = currentScope,
                    invitationId = invitationId,
                    expectedContextKey = expectedContextKey,
                    model = model,
                    expectedAuthGeneration = expectedAuthGeneration,
                    producer = this,
                    leadToken = leadToken,
                )
            }
        }
    }
    // The read is keyed on the lead token, so a new token starts a new read.
    val leadRead by rememberRemote(leadToken, fetch = leadFlow)
    val remote = proAcceptLeadFor(leadRead, leadToken)
    val rosterLoad = remember(currentScope, expectedContextKey, model, expectedAuthGeneration, rosterToken) {
        suspend {
            // Fails the load before any request is made if the scope has moved or there is no
            // context key.
            if (!currentScope() || expectedContextKey == null) error("Pro roster scope changed")
            // The request runs under the captured context key, not whatever is active when it
            // executes.
            model.backend.ask.withRequestContext(expectedContextKey) {
                proAcceptRosterRequest(model, expectedAuthGeneration, currentScope, rosterToken)
            }
        }
    }
    val rosterRead by rememberLoad(rosterToken, load = rosterLoad)
    val proMe = proAcceptReadFor(rosterRead, rosterToken)
    // Combines the roster result with the session and context values to give both the roster state
    // and the technician list that the index selects from.
    val technicianSelection = resolveProTechnicianSelection(
        remote = proMe,
        active = activeContext,
        contexts = contexts,
        signedIn = session.signedIn,
        userId = session.userId,
        verifiedUserId = session.verifiedUserId,
        index = model.proTechIndex,
    )
    val tech = technicianSelection.selected(model.proTechIndex)
    val rosterState = technicianSelection.state
    // The when has no else branch, so any new roster state needs a matching branch here.
    val rosterUiState = when (rosterState) {
        ProTechnicianRosterState.Loading -> ProTechnicianRosterUiState.Loading
        ProTechnicianRosterState.Unavailable -> ProTechnicianRosterUiState.Unavailable
        ProTechnicianRosterState.Empty -> ProTechnicianRosterUiState.Empty
        ProTechnicianRosterState.Ready -> ProTechnicianRosterUiState.Ready
    }
    RemoteContent(
        remote = remote,
        onRetry = remember(model) { { model.retry() } },
    ) { lead ->
        // A lead reads only for an invitation under a context key, so both have come with it.
        val invitationId = invitationId ?: return@RemoteContent
        val expectedContextKey = expectedContextKey ?: return@RemoteContent
        // The body gets both currentness checks and the refresh counter, so it can bump the
        // counter and gate actions on it.
        proAcceptRouteBody(
            leadCurrent = leadCurrent,
            invitationId = invitationId,
            model = model,
            tech = tech,
            technicianSelection = technicianSelection,
            go = go,
            expectedContextKey = expectedContextKey,
            expectedAuthGeneration = expectedAuthGeneration,
            rosterUiState = rosterUiState,
            back = back,
            actionCurrent = actionCurrent,
            replace = replace,
            rosterRefreshTick = rosterRefreshTick,
            lead = lead,
        )
    }
}
