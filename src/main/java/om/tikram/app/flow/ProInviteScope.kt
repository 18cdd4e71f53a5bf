/*
 * Predicates here decide whether work captured under one session and pro context may still act, by
 * comparing the captured user, auth generation, context key, merchant, role and selection version
 * against live backend state. A composable turns an urgent job's classification into a localized
 * two-line brief, and an extension picks technicians in rotation.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.TechnicianCard
import om.tikram.app.design.emergencyStringResource
import om.tikram.app.feature.roles.ProMeStatusScope

/** True while the live session, auth generation and active pro context still match [scope]. */
internal fun FlowModel.currentInviteScope(scope: ProMeStatusScope): Boolean {
    // Session and active context are each read once, so every comparison below sees the same
    // values for them.
    val currentSession = backend.session.state.value
    val currentContext = backend.contexts.active.value
    return currentVerifiedBusinessHoursUser(currentSession) == scope.verifiedUserId &&
        currentSession.authGeneration == scope.authGeneration &&
        currentContext?.key == scope.contextKey &&
        currentContext?.kind == "pro" &&
        currentContext.merchantId == scope.merchantId &&
        currentContext.role == scope.role &&
        backend.contexts.selectionVersion == scope.selectionVersion &&
        isListedProMerchantContext(currentContext, backend.contexts.contexts.value)
}

/**
 * Stricter than currentInviteScope: the invitation must equal this model's invitationId, the user
 * must be signed in with matching userId and verifiedUserId, and the role must be owner,
 * dispatcher or technician; any null or blank argument yields false.
 */
internal fun FlowModel.currentProAcceptScopeMatches(
    invitationId: String?,
    contextKey: String?,
    merchantId: String?,
    role: String?,
    contextVersion: Long,
    userId: String?,
    authGeneration: Long
): Boolean {
    val currentSession = backend.session.state.value
    val currentContext = backend.contexts.active.value
    return invitationId != null &&
        this.invitationId == invitationId &&
        userId != null && userId.isNotBlank() &&
        currentSession.signedIn &&
        currentSession.userId == userId &&
        currentSession.verifiedUserId == userId &&
        currentSession.authGeneration == authGeneration &&
        contextKey != null &&
        currentContext?.key == contextKey &&
        currentContext?.kind == "pro" &&
        merchantId != null && merchantId.isNotBlank() &&
        currentContext.merchantId == merchantId &&
        role != null && role.isNotBlank() &&
        currentContext.role == role &&
        role in setOf("owner", "dispatcher", "technician") &&
        backend.contexts.selectionVersion == contextVersion &&
        // The active context key must appear exactly once among the listed pro contexts.
        backend.contexts.contexts.value.count { candidate ->
            candidate.key == contextKey &&
                candidate.kind == "pro"
        } == 1
}

/**
 * Returns null when urgentProCopy finds no urgent category.
 */
@Composable
internal fun urgentProBrief(jobType: String?, hazard: String?, danger: String?): String? = when (urgentProCopy(jobType, hazard, danger)) {
    // The headline goes through emergencyStringResource, the brief through stringResource, joined
    // by a newline.
    UrgentProCopy.Gas -> "${emergencyStringResource(R.string.uc_lead_gas)}\n${stringResource(R.string.uc_lead_gas_brief)}"
    UrgentProCopy.Electrical -> "${emergencyStringResource(R.string.uc_lead_elec)}\n${stringResource(R.string.uc_lead_elec_brief)}"
    UrgentProCopy.Water -> "${emergencyStringResource(R.string.uc_lead_water)}\n${stringResource(R.string.uc_lead_water_brief)}"
    null -> null
}

/**
 * With three technicians, index 4 gives 4.mod(3) = 1 and index -1 gives 2, because mod stays
 * non-negative. An empty list falls back to the single technician, and a null receiver gives null.
 */
internal fun ProMe?.technicianAt(index: Int): TechnicianCard? {
    val cycle = this?.technicians.orEmpty()
    if (cycle.isEmpty()) return this?.technician
    return cycle[index.mod(cycle.size)]
}
