package om.tikram.app.flow

import om.tikram.app.data.net.AuthIdentityChangedException

/** Runs the action only if the request is still current; otherwise throws AuthIdentityChangedException. */
internal suspend fun <T> runCurrentRequest(isCurrent: () -> Boolean, action: suspend () -> T): T {
    // Checked once before starting; changes during the action are not detected here.
    if (!isCurrent()) throw AuthIdentityChangedException()
    return action()
}
