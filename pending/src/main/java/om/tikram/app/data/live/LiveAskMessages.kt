/*
 * Streams one thread's messages as a Remote list: it emits Loading, then polls pages from
 * backend.service.messages and merges each message by id into one map guarded by a mutex. Five
 * collector coroutines fold heard events, transcript fixes, answer turns, older messages and
 * corrections into the same map. After each change, the current snapshot is sent as Ready. A
 * failure that cannot be retried sends Failed, cancels the collectors and ends the flow.
 */
package om.tikram.app.data.live

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.MessagePage
import om.tikram.app.data.model.keepingTranscript
import om.tikram.app.data.repo.Polling
import om.tikram.app.data.repo.Remote

internal fun liveAskMessages(
    backend: LiveTikramBackend,
    threadId: String,
    repository: LiveTikramBackend.LiveAskRepository,
): Flow<Remote<List<Message>>> = channelFlow {
    send(Remote.Loading)
    val byId = linkedMapOf<String, Message>()
    val mutex = Mutex()

    // The snapshot is sorted by seq on every call, so map insertion order never affects the list.
    // Taking the lock keeps collector writes from interleaving with the copy.
    suspend fun snapshot(): List<Message> = mutex.withLock { byId.values.sortedBy { it.seq } }

    suspend fun publish() {
        send(Remote.Ready(snapshot()))
    }

    val heardUpdatesJob = launch {
        repository.heardEvents.collect { event ->
            if (event.threadId != threadId) return@collect
            mutex.withLock {
                // Heard events only patch messages already in the map; an unknown id changes
                // nothing but still republishes.
                byId[event.messageId]?.let { current ->
                    byId[event.messageId] = current.copy(heardUntilMs = event.heardUntilMs)
                }
            }
            publish()
        }
    }
    val transcriptUpdatesJob = launch {
        repository.messageTranscriptUpdates.collect { message ->
            mutex.withLock {
                val fixed = repository.applyingTranscriptFix(message)
                // An incoming message whose id already exists is merged through keepingTranscript
                // rather than replacing the stored one.
                byId[fixed.id] = byId[fixed.id]?.keepingTranscript(fixed) ?: fixed
            }
            publish()
        }
    }
    // With a conflated channel, any number of trySend calls before a read leave one pending
    // signal, and trySend never suspends.
    val newerRequests = Channel<Unit>(Channel.CONFLATED)
    val answerTurnUpdatesJob = launch {
        backend.answerTurnEvents.collect { messageId ->
            val turn = try {
                backend.service.askTurn(messageId)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (caught: Exception) {
                return@collect
            }
            mutex.withLock {
                byId[messageId]?.let { current ->
                    byId[messageId] = current.settledWithAskReplyAndTurn(replyItems = turn.items, finalTurn = turn.turn)
                }
            }
            publish()
            newerRequests.trySend(Unit)
        }
    }

    // afterSeq stays null until the first page succeeds, and that choice selects the initial
    // request. beforeSeq marks the older-history boundary and is written under the mutex because
    // the older-message collector also sets it.
    var afterSeq: Long? = null
    var beforeSeq: Long? = null
    val olderUpdatesJob = launch {
        repository.olderMessageUpdates.collect { message ->
            mutex.withLock {
                byId[message.id] = byId[message.id]?.keepingTranscript(message) ?: message
                messageEarlierHistoryBoundaryExact(message)?.let { beforeSeq = it }
            }
            publish()
        }
    }
    val correctionUpdatesJob = launch {
        repository.messageCorrectionUpdates.collect { message ->
            val overlayTurn = message.turn ?: return@collect
            mutex.withLock {
                val current = byId[message.id] ?: return@collect
                byId[message.id] = acceptingMessageCorrection(
                    current = current,
                    fixed = message,
                    overlayTurn = overlayTurn,
                )
            }
            publish()
        }
    }
    var first = true
    var failures = 0
    while (isActive) {
        var page: MessagePage? = null
        var error: Exception? = null
        val pageStartedAtMs = System.currentTimeMillis()
        try {
            val received = if (afterSeq == null) backend.service.messages(threadId, null, 0, 50)
            else backend.service.messages(threadId, afterSeq, 25, 50)
            if (afterSeq == null) {
                val older = historyBeforeSeq(received)
                // The tip is the highest item seq, else the page's lastSeq, else 0. For example,
                // items with seq 3 and 7 give 7.
                val tip = received.items.maxOfOrNull { it.seq } ?: received.lastSeq ?: 0L
                mutex.withLock { beforeSeq = older }
                afterSeq = tip
            } else {
                afterSeq = nextMessageAfterSeq(afterSeq, received)
            }
            page = received
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (caught: Exception) {
            error = caught
        }

        // Failed carries the current messages, or null when none are loaded. Retryable errors
        // other than InvalidMessageCursorException back off by failure count and poll again; any
        // other error shuts the flow down.
        if (page == null) {
            val caught = error ?: IllegalStateException("no page")
            send(Remote.Failed(caught, snapshot().ifEmpty { null }))
            if (caught !is InvalidMessageCursorException && Polling.retryable(caught)) {
                failures++
                delay(Polling.backoffMs(failures))
                continue
            }
            heardUpdatesJob.cancel()
            transcriptUpdatesJob.cancel()
            answerTurnUpdatesJob.cancel()
            olderUpdatesJob.cancel()
            correctionUpdatesJob.cancel()
            return@channelFlow
        }

        // A successful page resets the failure count, so the next failure's backoff starts from 1
        // again.
        failures = 0
        mutex.withLock {
            page.items.forEach { message ->
                val fixed = repository.applyingTranscriptFix(message)
                val current = byId[fixed.id]
                byId[fixed.id] = current?.keepingTranscript(fixed) ?: fixed
            }
        }
        // Empty pages are only published on the first round.
        if (page.items.isNotEmpty() || first) publish()
        if (page.items.isNotEmpty()) newerRequests.trySend(Unit)
        first = false
        // An empty page that came back in under a second waits a further full second (300 ms
        // elapsed leads to about 1.3 s in total). A slower one polls again at once.
        if (page.items.isEmpty()) {
            val elapsed = System.currentTimeMillis() - pageStartedAtMs
            if (elapsed < 1_000L) delay(1_000L)
        }
    }
}
