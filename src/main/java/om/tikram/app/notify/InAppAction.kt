package om.tikram.app.notify

/**
 * What happens to the visible screen for a delivered event.
 */
internal sealed class InAppAction {

    /** Show a banner for the given link. */
    data class Banner(val link: DeepLink) : InAppAction()

    /** Navigate to a route, optionally replacing the current one. */
    data class Move(val route: String, val replace: Boolean, val jobRank: Int? = null) : InAppAction()

    /** Keep the user where they are. */
    object None : InAppAction()
}
