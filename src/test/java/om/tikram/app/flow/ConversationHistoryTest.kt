package om.tikram.app.flow

import om.tikram.app.data.model.Message
import org.junit.Assert.assertEquals
import org.junit.Test

class ConversationHistoryTest {

    /** Rows come in seq order without internal messages, and only media of a known kind opens as it is. */
    @Test
    fun ordersRowsDropsInternalAndResolvesOnlyKnownMedia() {
        val lines = conversationHistory(
            messages = listOf(
                Message("m3", 3, senderKind = "customer", kind = "image", mediaIds = listOf("a", "b")),
                Message("m2", 2, direction = "internal", kind = "text", text = "note"),
                Message("m1", 1, senderKind = "concierge", kind = "text", text = "What happened?"),
            ),
            photoLabel = "Photo",
            mediaKinds = mapOf("a" to "image"),
        )
        assertEquals(listOf("m1", "m3", "m3#1"), lines.map { it.key })
        assertEquals(listOf(true, false), lines.drop(1).map { it.photo!!.mediaTypeResolved })
        assertEquals(listOf(false, true, true), lines.map { it.me })
    }
}
