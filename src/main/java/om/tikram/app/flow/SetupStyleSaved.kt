/*
 * Saves the chosen style preferences under the authority's auth generation, throwing an
 * identity-changed error instead when this setup style request is no longer current.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.net.AuthIdentityChangedException

internal class SetupStyleSaved(
    private val model: FlowModel,
    private val authority: SetupStyleAuthority,
    private val requestOwner: Long,
    private val next: StylePreferences,
) {
    suspend operator fun invoke() = model.backend.ask.withAuthGeneration(
        authority.authGeneration
    ) {
        // The check runs inside the generation-scoped block, so a request owner that lost currency
        // never reaches savePreferences.
        if (!model.setupStyleRequestIsCurrent(authority, requestOwner)) {
            throw AuthIdentityChangedException()
        }
        model.backend.home.savePreferences(next)
    }
}
