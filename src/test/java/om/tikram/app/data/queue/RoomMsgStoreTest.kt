/*
 * Exercises RoomMsgStore on an in-memory Room database. It covers outbox sequence numbers and the
 * peer's acknowledgement, in-order delivery of inbox frames, and a sign-out entry that stays
 * pending until both the server result and the peer's ack arrive. allowMainThreadQueries lets the
 * test call the store directly on its own thread.
 */
package om.tikram.app.data.queue

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import om.tikram.app.data.msg.OutboxEntry
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomMsgStoreTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        TikramDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val store = RoomMsgStore(db.messages(), "device-1")

    @After
    fun close() = db.close()

    @Test
    fun theOutboxKeepsItsWatermarkAndAnAckDropsWhatItCovers() {
        store.enqueue(OutboxEntry(1, "POST /threads", byteArrayOf(1), false))
        store.enqueue(OutboxEntry(2, "POST /threads", byteArrayOf(2), false))

        store.acked(1)

        assertEquals(listOf(2L), store.unacked().map { it.seq })
        // nextSeq is one past the highest enqueued seq (2 + 1 = 3), and peerAck holds the last
        // ack.
        assertEquals(3L, store.counters().nextSeq)
        assertEquals(1L, store.counters().peerAck)
    }

    @Test
    fun inboxFramesAreHandedOutOnlyInOrder() {
        store.putInbox(2, byteArrayOf(22))
        // Frame 2 is held back while frame 1 is missing; once frame 1 arrives both come out in
        // order, and the cursor ends at 2.
        assertNull(store.takeInboxAndAdvance(2))

        store.putInbox(1, byteArrayOf(11))
        assertArrayEquals(byteArrayOf(11), store.takeInboxAndAdvance(1))
        assertArrayEquals(byteArrayOf(22), store.takeInboxAndAdvance(2))
        assertEquals(2L, store.counters().cursor)
    }

    @Test
    fun aSignOutStaysPendingUntilTheServerConfirmsItAndThePeerAcksIt() {
        store.enqueueSignOut(OutboxEntry(1, "POST /auth/sign-out", byteArrayOf(1), false))

        store.recordSignOutResult(1, 200)
        assertEquals(1L, store.pendingSignOutSeq())

        store.acked(1)
        assertNull(store.pendingSignOutSeq())
    }
}
