/*
 * Results of a no-invite action: a failure flags whether its post may have gone out, and an
 * outdated result carries the latest card projection, which may be null.
 */
package om.tikram.app.feature.ask

sealed interface NoInviteActionOutcome {
    data object Completed : NoInviteActionOutcome

    data class Failed(
        val postMayHaveBeenSent: Boolean,
    ) : NoInviteActionOutcome

    data class Outdated(
        val latest: NoInviteCardProjection?,
    ) : NoInviteActionOutcome

    data object RefreshRequired : NoInviteActionOutcome

    data object Stale : NoInviteActionOutcome
}
