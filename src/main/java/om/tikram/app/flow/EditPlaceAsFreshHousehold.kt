/*
 * Builds a deferred household loader that first re-checks the caller's write scope and throws
 * AuthIdentityChangedException if it is no longer current, so a stale editor or changed sign-in
 * gets no household data.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Household
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.feature.places.PublicPinEditorScope

/**
 * The check runs when the returned lambda is invoked, not when it is built, so it reflects the
 * state at fetch time.
 */
internal fun FlowModel.editPlaceAsFreshHousehold(
    epoch: Int,
    account: String,
    origin: String,
    authGeneration: Long,
    requestContextKey: String,
    savedHomesAuthority: SavedHomesAuthority,
    expectedPublicScope: PublicPinEditorScope?,
    homeId: String,
    editorStillCurrent: () -> Boolean,
): suspend () -> Household? = {
    currentWriteScope(
        epoch,
        account,
        origin,
        authGeneration,
        requestContextKey,
        savedHomesAuthority,
        expectedPublicScope,
        homeId,
        editorStillCurrent,
    ).let { current -> if (!current) throw AuthIdentityChangedException() }
    backend.home.household()
}
