package om.tikram.app.data.live

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import om.tikram.app.data.model.AnswerTurnStatus
import om.tikram.app.data.model.Message
import om.tikram.app.data.repo.Polling
import om.tikram.app.data.repo.Remote

/**
 * Polls answer turns that are recorded as `thinking` until they settle, and merges the settled
 * status into the messages that still show the turn as `thinking`.
 *
 * The `thinking` set is re-read from `byId` on every pass, and a turn stops being read as soon
 * as it settles.
 */
internal suspend fun CoroutineScope.answerTurnUpdates(
    mutex: Mutex,
    backend: LiveTikramBackend,
    byId: LinkedHashMap<String, Message>,
    scope: ProducerScope<Remote<List<Message>>>,
    newerMessages: Channel<Unit>,
) = launch {
    var watched = HashMap<String, Watch>()
    // Turns given up on are never asked for again. Without this, a row still marked `thinking`
    // would re-enter the watch set on every pass and be re-requested forever.
    val done = HashSet<String>()
    while (isActive) {
        val now = System.currentTimeMillis()
        val thinking = mutex.withLock {
            byId.values
                .mapNotNull { it.answerTurn?.takeIf { turn -> turn.status == "thinking" }?.id }
                .toSet()
        }
        // This drops watches for turns that are no longer `thinking` locally.
        watched.keys.retainAll(thinking)
        for (id in thinking) {
            if (id !in done && id !in watched) {
                watched[id] = Watch(since = now, due = now + Polling.answerTurnDelayMs(0))
            }
        }
        var changed = false
        // The entries are copied because the loop removes watches while walking them.
        for ((id, watch) in watched.entries.toList()) {
            if (watch.due > now) continue
            // The 120-second budget counts from when the turn was first seen, not from the last
            // read. A turn first seen at t=0 whose read falls due at t=125s is dropped without
            // being asked again.
            if (now - watch.since > 120_000L) {
                watched.remove(id)
                // Stop asking rather than stop showing: the local row keeps its `thinking` status.
                done.add(id)
                continue
            }
            // A retryable failure waits for the next read rather than dropping the turn.
            val turn = try {
                backend.service.conciergeTurn(id)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that the generic catch below cannot swallow it and
                // keep the loop running.
                throw cancelled
            } catch (transient: Exception) {
                if (!Polling.retryable(transient)) {
                    watched.remove(id)
                    done.add(id)
                }
                null
            }
            // Failed reads count too, so the delay grows after errors as well as after `thinking`
            // replies.
            watch.reads += 1
            // The next read is timed from after the call returns, so a slow response does not
            // leave it already due.
            watch.due = System.currentTimeMillis() + Polling.answerTurnDelayMs(watch.reads)
            if (turn != null && !turn.thinking) {
                watched.remove(id)
                val status = AnswerTurnStatus(id = turn.id, status = turn.status, failureCode = turn.failureCode)
                mutex.withLock {
                    // Only messages still showing this turn as `thinking` take the settled status.
                    byId.values.filter { it.answerTurn?.id == id && it.answerTurn?.status == "thinking" }.forEach {
                        byId[it.id] = it.copy(answerTurn = status)
                        changed = true
                    }
                }
            }
        }
        if (changed) LiveAskMessagesPublisher.publish(scope, mutex, byId)
        // Sleep until the earliest due read, or until newer messages arrive.
        val wait = if (watched.isEmpty()) {
            1000L
        } else {
            val next = watched.values.minOf { it.due }
            (next - System.currentTimeMillis()).coerceIn(
                250L,
                15000L,
            )
        }
        if (withTimeoutOrNull(wait) { newerMessages.receive() } != null) {
            // Newer messages pull every pending read forward to now.
            val at = System.currentTimeMillis()
            for (pending in watched.values) {
                pending.due = minOf(pending.due, at)
            }
        }
    }
}
