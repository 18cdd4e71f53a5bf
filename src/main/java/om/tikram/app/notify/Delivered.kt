package om.tikram.app.notify

import om.tikram.app.data.model.UserContext
import om.tikram.app.events.ServerEvent

/**
 * One delivered event plus the session context that received it.
 */
internal data class Delivered(
    val event: ServerEvent,
    val context: UserContext,
    val origin: NotificationOwner? = null,
    val sourceEpoch: Long = -1L,
)
