package om.tikram.app.events

import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.ProEarnings
import om.tikram.app.data.repo.Polling

/**
 * [ServerEvents] built on polling: thread messages are long-polled, and
 * job, round, payment, lead and earnings state is polled on per-target
 * intervals and diffed into events through [EventMapper].
 */
class LongPollServerEvents(
    private val source: PollSource,
    private val targets: StateFlow<WatchTargets>,
    private val config: () -> Config = { Config() },
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ServerEvents {

    // config() is read again at each use, so a changed config applies to the next wait or request.
    data class Config(
        /** Direct long-poll of household-thread messages. */
        val threadLongPoll: Boolean = true,
        /** Server-side long-poll timeout per thread request (seconds). */
        val waitS: Int = 25,
        /** An empty page answered in less than this time means the server
         * did not long-poll; the next request then waits this long. */
        val quietPageMs: Long = 1_000,
        val roundMs: Long = 3_000,
        val jobMs: Long = 5_000,
        val activeJobsMs: Long = 15_000,
        val paymentMs: Long = 10_000,
        val leadsMs: Long = 5_000,
        val earningsMs: Long = 30_000,
        /** Scheduler resolution; everything is due-time gated. */
        val tickMs: Long = 500,
        /** How long a missing-endpoint target stays unpolled. */
        val missingRouteMs: Long = 300_000,
    ) {
        companion object {
            /**
             * Config for running next to a push transport: no thread
             * long-poll, and slower job and payment polls.
             */
            fun besidePushes(): Config = Config(
                threadLongPoll = false,
                jobMs = 30_000,
                activeJobsMs = 60_000,
                paymentMs = 60_000,
            )
        }
    }

    // Conflated channels: a wake sent while no pause is waiting is kept
    // for the next pause instead of being lost.
    private val wakes = Channel<Unit>(Channel.CONFLATED)
    private val threadWakes = Channel<Unit>(Channel.CONFLATED)

    private val mutableSnapshot = MutableStateFlow(WatchSnapshot())
    val snapshot: StateFlow<WatchSnapshot> = mutableSnapshot.asStateFlow()

    /**
     * Ends the current waits early, so healthy targets are polled again
     * right away; targets that are failing keep their backoff. Repeated
     * wakes coalesce.
     */
    fun wake() {
        // trySend on a conflated channel keeps only the latest wake. Several wakes before a pause
        // count as one.
        wakes.trySend(Unit)
        threadWakes.trySend(Unit)
    }

    /** True when woken through [channel], false when [ms] ran out. */
    private suspend fun pause(channel: Channel<Unit>, ms: Long): Boolean =
        withTimeoutOrNull(ms) { channel.receive() } != null

    override val events: Flow<ServerEvent> = channelFlow {
        // The thread watcher runs as a child of the channelFlow scope, so it stops when the
        // collector stops. The state poll runs in the producer coroutine itself.
        if (config().threadLongPoll) launch { watchThread(this@channelFlow) }
        pollStates(this)
    }

    private suspend fun watchThread(out: ProducerScope<ServerEvent>) {
        targets
            // distinctUntilChanged keeps unrelated target changes from
            // tearing down the in-flight long-poll.
            .toThreadKeys()
            .distinctUntilChanged()
            .collectLatest { key ->
                if (key.enabled) followThread(out, key.contextKey)
            }
    }

    private suspend fun followThread(out: ProducerScope<ServerEvent>, contextKey: String?) {
        // The message window is tracked per thread id: seq is only
        // comparable within one thread.
        var trackedThread: String? = null
        var afterSeq: Long? = null
        var discovered: String? = null
        var streakFailures = 0
        while (true) {
            try {
                // The target's thread wins; otherwise the household thread,
                // looked up once and remembered.
                val threadId = targets.value.threadId
                    ?: discovered
                    ?: source.householdThread()?.id?.also { discovered = it }
                // The household thread is asked for again on every pass until one is found. Until
                // then each pass waits missingRouteMs or a wake.
                if (threadId == null) {
                    pause(threadWakes, config().missingRouteMs)
                    continue
                }
                // Switching threads drops the old window, so the new thread's first page is again
                // a silent baseline.
                if (threadId != trackedThread) {
                    trackedThread = threadId
                    afterSeq = null
                }
                val requestedAt = clock()
                val page = source.messages(threadId, afterSeq, config().waitS)
                // The failure streak resets only after a page arrives, so the backoff grows across
                // consecutive failed requests.
                streakFailures = 0
                val previous = afterSeq
                // The first page only sets the baseline; it emits nothing.
                val fresh = previous?.let { mark -> page.items.filter { it.seq > mark } }.orEmpty()
                if (previous != null) {
                    EventMapper.messages(threadId, fresh, contextKey).forEach { out.send(it) }
                    // New messages also wake the state poll.
                    if (fresh.isNotEmpty()) wakes.trySend(Unit)
                }
                // Take the high-water mark so the window never moves back.
                val pageMax = page.items.maxOfOrNull { it.seq }
                // Example: afterSeq 40, lastSeq 42 and page max 45 give 45. If all three are null,
                // the window starts at 0, so the next page counts every message with seq above 0
                // as fresh.
                afterSeq = listOfNotNull(afterSeq, page.lastSeq, pageMax).maxOrNull() ?: 0L
                // An empty page that came back fast was not long-polled:
                // space the next request out instead of hot-looping.
                val quiet = config().quietPageMs
                // Example: with quietPageMs 1000, an empty page that returns after 200 ms makes
                // the next request wait up to 1000 ms.
                if (page.items.isEmpty() && clock() - requestedAt < quiet) {
                    pause(threadWakes, quiet)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a collectLatest restart or the collector
                // stopping ends the loop rather than counting as a failure.
                throw e
            } catch (e: Exception) {
                streakFailures++
                pause(threadWakes, retryDelayMs(e, streakFailures))
            }
        }
    }

    private data class ThreadKey(val enabled: Boolean, val contextKey: String?)

    /** Maps the watch targets to the thread key the long-poll path keys on:
     * whether a signed-in customer context is watching, and that context's key. */
    private fun Flow<WatchTargets>.toThreadKeys(): Flow<ThreadKey> =
        map {
            // The context key passes through even when the flag is false, for example for a pro
            // context.
            ThreadKey(
                it.signedIn && it.contextKind == "customer",
                it.contextKey,
            )
        }

    private suspend fun pollStates(out: ProducerScope<ServerEvent>) {
        var m = Memory(contextKey = null, contextKind = null)
        while (true) {
            val t = targets.value
            // A context change or a signed-out state starts over with
            // empty memory.
            if (t.contextKey != m.contextKey || t.contextKind != m.contextKind || !t.signedIn) {
                // While signed out, the memory is rebuilt and published on every tick.
                m = Memory(t.contextKey, t.contextKind)
                publish(m)
            }
            if (t.signedIn) {
                when (t.contextKind) {
                    "customer" -> customer(out, m, t)
                    "pro" -> pro(out, m, t)
                }
            }
            if (pause(wakes, config().tickMs)) {
                // Woken early: healthy targets become due right away,
                // failing ones keep their backoff.
                m.due.keys.retainAll { it in m.failures }
            }
        }
    }

    /** Runs [block] when due, backing off per key independently. */
    private suspend fun every(
        m: Memory,
        name: String,
        intervalMs: Long,
        block: suspend () -> Unit,
    ) {
        // A key seen for the first time has no due entry and runs at once.
        if (clock() < (m.due[name] ?: 0L)) return
        try {
            block()
            m.failures.remove(name)
            m.missing.remove(name)
            m.due[name] = clock() + intervalMs
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than counted, so it never sets a backoff.
            throw e
        } catch (e: Exception) {
            val f = (m.failures[name] ?: 0) + 1
            m.failures[name] = f
            // The key is marked missing once per streak, and the snapshot is published only when
            // the set changes. Success clears the mark again.
            if (e is TikramApiException && e.status in MISSING_ROUTE) {
                if (m.missing.add(name)) publish(m)
            }
            m.due[name] = clock() + retryDelayMs(e, f)
        }
    }

    private suspend fun customer(out: ProducerScope<ServerEvent>, m: Memory, t: WatchTargets) {
        val contextKey = t.contextKey

        every(m, "jobs", config().activeJobsMs) {
            for (job in source.activeJobs()) {
                val events = EventMapper.job(m.jobs[job.id], job, contextKey)
                events.forEach { out.send(it) }
                recordObserved(m, job, sawTransition = events.isNotEmpty())
                // Change orders run after recordObserved and use the same transition flag, so a
                // baseline and a transition can never both apply in one call.
                changeOrders(out, m, job, sawTransition = events.isNotEmpty(), contextKey)
            }
            publish(m)
        }

        val jobId = t.jobId
        if (jobId != null) {
            every(m, "job:$jobId", config().jobMs) {
                val job = source.job(jobId)
                val events = EventMapper.job(m.jobs[jobId], job, contextKey)
                events.forEach { out.send(it) }
                recordObserved(m, job, sawTransition = events.isNotEmpty())
                changeOrders(out, m, job, sawTransition = events.isNotEmpty(), contextKey)
                publish(m)
            }
        }

        val roundId = t.roundId
        // A round already seen as finished is neither fetched nor diffed again.
        if (roundId != null && m.rounds[roundId] != null && m.rounds[roundId]?.finished == true) {
            // finished — nothing to fetch, nothing to diff
        } else if (roundId != null) {
            every(m, "round:$roundId", config().roundMs) {
                val round = source.inviteRound(roundId)
                val previous = m.rounds[roundId]
                    ?: if (t.roundFresh) {
                        // A fresh round is diffed against itself without
                        // offers, so every offer reads as new.
                        round.copy(offers = emptyList())
                    } else null
                EventMapper.round(previous, round, contextKey).forEach { out.send(it) }
                m.rounds[roundId] = round
                publish(m)
            }
        }

        // Payment: the target's intent, else the followed job's; polled
        // only while unfinished and, for a followed job, once it is done.
        var watchedJob: Job? = null
        if (jobId != null) {
            // The followed job comes from memory, which the job poll above may have filled earlier
            // in this same pass.
            watchedJob = m.jobs[jobId]
        }
        val intentId = t.intentId ?: watchedJob?.paymentIntentId
        if (intentId != null) {
            val terminalByTarget = m.intents[intentId]?.finished == true
            // A followed job outside DONE_STATUSES suppresses the payment poll even when the
            // intent id came from the target.
            val terminalByJob = watchedJob != null && watchedJob.status !in DONE_STATUSES
            if (terminalByTarget || terminalByJob) {
                // nothing to fetch, nothing to diff
            } else every(m, "intent:$intentId", config().paymentMs) {
                val intent = source.paymentIntent(intentId)
                EventMapper.payment(m.intents[intentId], intent, watchedJob, contextKey)
                    .forEach { out.send(it) }
                m.intents[intentId] = intent
                publish(m)
            }
        }
    }

    /**
     * Keeps the latest [job] and notes when an observed transition first
     * showed it in a done status.
     */
    private fun recordObserved(m: Memory, job: Job, sawTransition: Boolean) {
        m.jobs[job.id] = job
        // doneAt keeps the time of the first observed transition into a done status. Later polls
        // never overwrite it.
        if (sawTransition && job.status in ActiveWork.DONE_JOB && job.id !in m.doneAt) {
            m.doneAt[job.id] = clock()
        }
    }

    /**
     * Change orders are only fetched while the job waits on one: once on
     * first sight as a silent baseline, then on every observed transition.
     * A transition whose fetch failed is still owed to the next poll.
     */
    private suspend fun changeOrders(
        out: ProducerScope<ServerEvent>,
        m: Memory,
        job: Job,
        sawTransition: Boolean,
        contextKey: String?,
    ) {
        // Jobs that are not waiting on a change order never trigger a change-order fetch.
        if (job.status != STATUS_CHANGE_ORDER) return
        val seen = m.changeOrdersSeen[job.id]
        val transition = sawTransition || job.id in m.changeOrdersOwed
        if (seen != null && !transition) return
        if (sawTransition) m.changeOrdersOwed.add(job.id)
        val rows = source.changeOrders(job.id)
        // On first sight, seen is null and no transition may be owed. The rows then only seed the
        // seen set and emit nothing.
        if (transition) {
            EventMapper.changeOrders(job.id, rows, seen ?: emptySet(), job.technician?.displayName, contextKey)
                .forEach { out.send(it) }
        }
        (seen ?: HashSet<String>().also { m.changeOrdersSeen[job.id] = it })
            .addAll(rows.map { it.id })
        m.changeOrdersOwed.remove(job.id)
    }

    private suspend fun pro(out: ProducerScope<ServerEvent>, m: Memory, t: WatchTargets) {
        val contextKey = t.contextKey

        every(m, "leads", config().leadsMs) {
            val leads = source.invitations()
            EventMapper.leads(m.leads, leads, contextKey).forEach { out.send(it) }
            m.leads = leads
            publish(m)
        }

        // Earnings are only polled once a lead is revealed with a job.
        val leads = m.leads.orEmpty()
        // The gate reads the leads from the last successful poll, so a failed leads poll keeps the
        // previous decision.
        if (leads.any { it.status == "revealed" && it.jobId != null }) {
            every(m, "earnings", config().earningsMs) {
                val earnings = source.earnings()
                EventMapper.earnings(m.earnings, earnings, contextKey).forEach { out.send(it) }
                m.earnings = earnings
                publish(m)
            }
        }
    }

    /** Observers get copies: the live memory maps are mutated in place
     * by later polls. */
    private fun publish(m: Memory) {
        // Only the round for the current target's roundId is exposed.
        mutableSnapshot.value = WatchSnapshot(
            m.contextKey,
            m.contextKind,
            LinkedHashMap(m.jobs),
            targets.value.roundId?.let { m.rounds[it] },
            // Leads and earnings are replaced, never mutated, so they
            // aren't copied.
            HashMap(m.intents),
            m.leads,
            m.earnings,
            HashMap(m.doneAt),
            HashSet(m.missing),
        )
    }

    /**
     * Missing routes (404/405/501) retry after [Config.missingRouteMs],
     * auth failures (401/403) after a fixed minute, everything else
     * backs off by the failure streak.
     */
    fun retryDelayMs(e: Throwable, failures: Int): Long = when {
        // The missing-route check comes first, so those statuses always use missingRouteMs
        // regardless of the streak.
        e is TikramApiException && e.status in MISSING_ROUTE ->
            config().missingRouteMs
        e is TikramApiException && (e.status == 401 || e.status == 403) ->
            60_000L
        else -> Polling.backoffMs(failures)
    }

    // Memory holds the state for a single context and is replaced whole when the context or
    // sign-in changes. Due times, failures and missing marks therefore do not carry over.
    private class Memory(val contextKey: String?, val contextKind: String?) {
        var earnings: ProEarnings? = null
        var leads: List<LeadView>? = null
        val due = HashMap<String, Long>()
        val failures = HashMap<String, Int>()
        val jobs = LinkedHashMap<String, Job>()
        val rounds = HashMap<String, InviteRound>()
        val intents = HashMap<String, PaymentIntent>()
        val changeOrdersSeen = HashMap<String, MutableSet<String>>()
        val changeOrdersOwed = HashSet<String>()
        val doneAt = HashMap<String, Long>()
        val missing = HashSet<String>()
    }

    companion object {
        const val STATUS_CHANGE_ORDER = "change_order_pending"

        // Job statuses after which a followed job's payment is polled.
        val DONE_STATUSES = setOf("work_done", "completed", "closed")

        // 404/405/501: the route isn't there — back off instead of
        // probing every cycle.
        private val MISSING_ROUTE = setOf(404, 405, 501)
    }
}
