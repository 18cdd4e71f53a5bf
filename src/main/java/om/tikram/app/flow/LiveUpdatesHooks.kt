package om.tikram.app.flow

import om.tikram.app.data.model.UserContext

/**
 * Process-wide hooks through which context changes and sign-out are passed on to
 * whoever currently listens for live updates.
 */
object LiveUpdatesHooks {

    /** Listener called by [contextChanged]. */
    @Volatile var onContextChanged: ((UserContext) -> Unit)? = null

    /** Listener called by [signedOut]. */
    @Volatile var onSignedOut: (() -> Unit)? = null

    /**
     * Does nothing when no listener is set; the field is read once, so clearing it concurrently
     * cannot cause a null call.
     */
    fun contextChanged(context: UserContext) = onContextChanged?.invoke(context)

    fun signedOut() = onSignedOut?.invoke()
}
