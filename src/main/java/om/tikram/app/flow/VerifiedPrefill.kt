package om.tikram.app.flow

import om.tikram.app.data.model.Me
import om.tikram.app.data.repo.SessionState

// Only a signed-in account whose id matches the verified user id is used
// as the source for name prefill.
fun verifiedCurrentMe(state: SessionState): Me? =
    state.verifiedUserId?.takeIf { state.signedIn }?.let { verified -> state.me?.takeIf { it.id == verified } }

/**
 * Whitespace-only names count as missing. For example, "  x " yields "x" and "   " yields null.
 */
fun verifiedCurrentName(state: SessionState): String? =
    verifiedCurrentMe(state)?.name?.trim()?.takeIf { it.isNotEmpty() }
