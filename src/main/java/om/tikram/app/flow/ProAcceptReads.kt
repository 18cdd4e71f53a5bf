/*
 * Scopes pro accept-flow reads to a token and resolves the technician roster for the active
 * context. tagProAcceptRead attaches a token to a read, and proAcceptReadFor later unwraps it only
 * for that same token instance. proAcceptLeadFor adds an invitation identity check on top.
 * resolveProTechnicianSelection turns a ProMe read into a roster state after checking the
 * signed-in user and the active context.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.Remote

// Owners and dispatchers can reach an authoritative zero-staff state;
// technician-only contexts cannot see other technicians and therefore report
// Unavailable rather than Empty.
private val PRO_ROSTER_ROLES = setOf("owner", "dispatcher", "technician")

/**
 * Loading carries no value, so it passes through unchanged; for Failed only the last value is
 * tagged, and the error stays as is.
 */
internal fun <T> tagProAcceptRead(
    remote: Remote<T>,
    token: ProAcceptReadToken,
): Remote<ScopedProAcceptValue<T>> = when (remote) {
    Remote.Loading -> Remote.Loading
    is Remote.Ready -> Remote.Ready(ScopedProAcceptValue(token, remote.value))
    is Remote.Failed -> Remote.Failed(
        error = remote.error,
        last = remote.last?.let { ScopedProAcceptValue(token, it) },
    )
}

/**
 * Tokens are compared by reference, so an equal but different token counts as stale. A stale
 * Ready, or a Failed whose last value is stale, reads as Loading, while a Failed with no last
 * value keeps its error.
 */
internal fun <T> proAcceptReadFor(
    remote: Remote<ScopedProAcceptValue<T>>,
    expected: ProAcceptReadToken,
): Remote<T> = when (remote) {
    Remote.Loading -> Remote.Loading
    is Remote.Ready -> if (remote.value.token === expected) {
        Remote.Ready(remote.value.value)
    } else {
        Remote.Loading
    }

    is Remote.Failed -> {
        val last = remote.last
        if (last != null && last.token !== expected) {
            Remote.Loading
        } else {
            Remote.Failed(remote.error, last?.value)
        }
    }
}

/**
 * A Ready lead passes only when the expected scope has an invitation id and the lead carries the
 * same one, so a null expected id turns every Ready into a failure. A Failed keeps its error but
 * drops a last value from another invitation.
 */
internal fun proAcceptLeadFor(
    remote: Remote<ScopedProAcceptValue<LeadView>>,
    expected: ProAcceptReadToken,
): Remote<LeadView> {
    val selected = proAcceptReadFor(remote, expected)
    val expectedId = expected.scope.invitationId
    return when (selected) {
        is Remote.Ready -> if (expectedId != null &&
            selected.value.invitationId == expectedId
        ) {
            selected
        } else {
            Remote.Failed(
                IllegalStateException("Invitation identity changed"),
                null,
            )
        }

        is Remote.Failed -> if (
            selected.last == null || selected.last.invitationId == expectedId
        ) {
            selected
        } else {
            Remote.Failed(selected.error, null)
        }

        Remote.Loading -> selected
    }
}

internal fun resolveProTechnicianSelection(
    remote: Remote<ProMe>,
    active: UserContext?,
    contexts: List<UserContext>,
    signedIn: Boolean,
    userId: String?,
    verifiedUserId: String?,
    index: Int,
): ProTechnicianSelection {
    if (remote == Remote.Loading) {
        return ProTechnicianSelection(ProTechnicianRosterState.Loading)
    }
    if (remote !is Remote.Ready || active == null) {
        return ProTechnicianSelection(ProTechnicianRosterState.Unavailable)
    }

    // A blank user id counts as absent, which makes the scope untrusted.
    val actorId = userId?.takeIf { it.isNotBlank() }
    val proMe = remote.value
    // Exactly one pro context may share the active key; zero or duplicates leave the scope
    // untrusted.
    val proKeyCount = contexts.count {
        it.key == active.key && it.kind == "pro"
    }
    val scopeIsTrusted = signedIn &&
        actorId != null &&
        verifiedUserId == actorId &&
        active.kind == "pro" &&
        !active.merchantId.isNullOrBlank() &&
        active.role in PRO_ROSTER_ROLES &&
        proKeyCount == 1 &&
        proMe.merchantId == active.merchantId &&
        active.role in proMe.roles

    if (!scopeIsTrusted) {
        return ProTechnicianSelection(ProTechnicianRosterState.Unavailable)
    }

    val rawTechnicians = when (active.role) {
        "technician" -> listOfNotNull(proMe.technician)
        "owner", "dispatcher" -> proMe.technicians.ifEmpty {
            listOfNotNull(proMe.technician)
        }

        else -> return ProTechnicianSelection(ProTechnicianRosterState.Unavailable)
    }

    // For example, an owner whose ProMe has no technicians list and no technician gets Empty,
    // while a technician in the same case gets Unavailable.
    if (rawTechnicians.isEmpty()) {
        return if (active.role == "owner" || active.role == "dispatcher") {
            ProTechnicianSelection(ProTechnicianRosterState.Empty)
        } else {
            ProTechnicianSelection(ProTechnicianRosterState.Unavailable)
        }
    }

    // Ids with surrounding whitespace and cards with a blank display name are dropped, and for a
    // duplicate id the first card is kept.
    val technicians = rawTechnicians
        .filter {
            it.id.isNotBlank() &&
                it.id == it.id.trim() &&
                !it.displayName.isNullOrBlank()
        }
        .distinctBy { it.id }
    if (technicians.isEmpty()) {
        return ProTechnicianSelection(ProTechnicianRosterState.Unavailable)
    }

    return ProTechnicianSelection(
        state = ProTechnicianRosterState.Ready,
        technicians = technicians,
    )
}
