package om.tikram.app.data.live

import om.tikram.app.data.model.Message
import om.tikram.app.data.model.MessagePage

const val HISTORY_LIMIT = 50

/**
 * The seq to load older history before, parsed from the page's cursor; null when there is no
 * further page. A cursor that is not a positive number is rejected.
 */
fun historyBeforeSeq(page: MessagePage): Long? {
    val cursor = page.nextCursor ?: return null
    val parsed = cursor.toLongOrNull()
        ?: throw InvalidMessageCursorException("invalid message next_cursor")
    // Zero is rejected here, though nextMessageAfterSeq accepts 0 as a cursor.
    if (parsed < 1L) throw InvalidMessageCursorException("invalid message next_cursor")
    return parsed
}

/**
 * The seq to continue after. A cursor must be a non-negative number past [previous]; without one,
 * the highest of [previous], the page's last seq and its items' seqs is used (0 when none).
 */
fun nextMessageAfterSeq(previous: Long?, page: MessagePage): Long {
    val cursor = page.nextCursor
    if (cursor != null) {
        val parsed = cursor.toLongOrNull()
            ?: throw InvalidMessageCursorException("invalid message next_cursor")
        // A cursor equal to previous would fetch the same page again, so it must strictly
        // increase.
        if (parsed < 0L || (previous != null && parsed <= previous)) {
            throw InvalidMessageCursorException("non-progress message next_cursor")
        }
        return parsed
    }
    // For example, previous 10, lastSeq 12 and item seqs up to 15 give 15. All null gives 0.
    return listOfNotNull(previous, page.lastSeq, page.items.maxOfOrNull(Message::seq)).maxOrNull() ?: 0L
}
