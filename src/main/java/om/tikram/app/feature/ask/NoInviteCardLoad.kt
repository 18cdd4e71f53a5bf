/*
 * Possible outcomes of loading a no-invite card; only Ready carries a projection to render.
 */
package om.tikram.app.feature.ask

sealed interface NoInviteCardLoad {
    data object Loading : NoInviteCardLoad
    data object Hidden : NoInviteCardLoad
    data object Failed : NoInviteCardLoad
    data class Ready(val projection: NoInviteCardProjection) : NoInviteCardLoad
}
