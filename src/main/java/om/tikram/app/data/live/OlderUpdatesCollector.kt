/*
 * Loads an older page of one thread's messages each time the collected flow emits that thread's
 * id, and merges it into a shared message map. The cursor, map and mutex are shared with other
 * loaders. The cursor is read under the lock, the page is fetched outside it, and the page is
 * applied only if the cursor is still unchanged; publish then runs. A cursor that does not move
 * backwards ends paging by clearing it and sending a Failed result with the current snapshot.
 */
package om.tikram.app.data.live

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlin.jvm.internal.Ref

import om.tikram.app.data.model.Message
import om.tikram.app.data.model.keepingTranscript
import om.tikram.app.data.repo.Remote

internal class OlderUpdatesCollector(
    private val threadId: String,
    private val lock: Mutex,
    private val backend: LiveTikramBackend,
    private val channel: ProducerScope<Remote<List<Message>>>,
    private val beforeCursor: Ref.ObjectRef<Long?>,
    private val byId: LinkedHashMap<String, Message>,
    private val repository: LiveTikramBackend.LiveAskRepository,
    private val snapshot: suspend () -> List<Message>,
    private val publish: suspend () -> Unit,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value != threadId) return
        // A null cursor stops loading; it is set after a failure or when a page gives no next
        // cursor.
        val cursor = lock.withLock { beforeCursor.element } ?: return
        try {
            val page = backend.service.messages(threadId, null, 0, HISTORY_LIMIT, cursor)
            val nextCursor = historyBeforeSeq(page)
            // The next cursor has to move strictly backwards.
            if (nextCursor != null && nextCursor >= cursor) {
                // For example, with cursor 500, a next cursor of 500 or 620 is rejected, while 380
                // or null is accepted.
                channel.send(Remote.Failed(InvalidMessageCursorException("non-progress message next_cursor"), snapshot()))
                lock.withLock { beforeCursor.element = null }
            } else {
                val changed = lock.withLock {
                    // Only apply the page if no other load has moved the cursor meanwhile.
                    if (beforeCursor.element == cursor) {
                        page.items.forEach { message ->
                            val repaired = with(repository) { message.applyingTranscriptFix() }
                            // A known id is merged through keepingTranscript with the repaired
                            // copy instead of being replaced outright.
                            byId[repaired.id] = byId[repaired.id]?.keepingTranscript(repaired) ?: repaired
                        }
                        beforeCursor.element = nextCursor
                        true
                    } else {
                        false
                    }
                }
                // publish runs after the lock is released, and only when the map changed.
                if (changed) publish()
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancellation is not swallowed by the general catch below.
            throw cancellation
        } catch (cursor: InvalidMessageCursorException) {
            // Cursor errors from the fetch or from historyBeforeSeq are handled the same way as a
            // cursor that does not move backwards.
            channel.send(Remote.Failed(cursor, snapshot()))
            lock.withLock { beforeCursor.element = null }
        } catch (ignored: Exception) {
            // Other failures are dropped and the cursor is left as it is.
        }
    }

}
