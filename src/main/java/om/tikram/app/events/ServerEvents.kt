package om.tikram.app.events

import kotlinx.coroutines.flow.Flow

/** Stream of events pushed by the server to this client. */
interface ServerEvents {
    /**
     * Collectors receive pushed events as ServerEvent values through this flow.
     */
    val events: Flow<ServerEvent>
}
