package om.tikram.app.data.live

/**
 * A response contained an impossible message history cursor.
 */
class InvalidMessageCursorException(message: String) : IllegalArgumentException(message)
