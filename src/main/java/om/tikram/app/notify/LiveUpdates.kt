package om.tikram.app.notify

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.repo.Polling
import om.tikram.app.events.ActiveWork
import om.tikram.app.events.D039ServerEvents
import om.tikram.app.events.EventPolicy
import om.tikram.app.events.JobWork
import om.tikram.app.events.LongPollServerEvents
import om.tikram.app.events.PollSource
import om.tikram.app.events.ServerEvent
import om.tikram.app.events.SyncPushSource
import om.tikram.app.events.WatchSnapshot
import om.tikram.app.events.WatchTargets
import om.tikram.app.events.WorkDecision
import om.tikram.app.events.WorkInputs
import om.tikram.app.flow.FlowModel

/**
 * The process-scoped composite that keeps the app moving in the background.
 *
 * It is one server-event watcher ([LongPollServerEvents]), optionally joined by
 * a [D039ServerEvents] over a [SyncPushSource]; the UI and the service consume
 * its snapshot and its event stream instead of running their own listeners.
 *
 * This class owns the coordination the pieces cannot own alone: one holder
 * set ([acquire]/[release]) and two separate tickers. The source targets follow
 * every holder change immediately; the work decision re-evaluates on a slower
 * tick or when poked.
 *
 * Without a push source the watcher runs in its default long-poll mode.
 */
class LiveUpdates private constructor(
    private val app: Context,
    val model: FlowModel,
) {
    private val backend get() = model.backend
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val targets = MutableStateFlow(WatchTargets())
    /** Identities currently needing live updates (the UI, the service). */
    private val holders = MutableStateFlow<Set<String>>(emptySet())
    private val sourceEpoch = MutableStateFlow(0L)
    val notificationFence = NotificationDeliveryFence()
    @Volatile private var sourceBoundOwner: NotificationOwner? = null
    @Volatile private var sourcePaused = false

    /** Accepted deliveries, exposed as [events]. */
    private val outgoing = MutableSharedFlow<Delivered>(extraBufferCapacity = 64)
    private val decision = MutableStateFlow(WorkDecision.NONE)
    private val pokes = Channel<Unit>(Channel.CONFLATED)

    /** Recent event keys — dedups an event delivered by both sources. */
    private val recent = object : LinkedHashMap<String, Boolean>(64, 0.75f, false) {
        // Eviction is oldest-inserted first (access order is off), capping the window at 256 keys.
        // A duplicate arriving after 256 newer keys is delivered again.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?) = size > RECENT_KEYS
    }
    private val prefs: SharedPreferences =
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val seen = SeenStore(app)
    internal val pendingHouseholdLink = PendingHouseholdLink(
        read = {
            prefs.getString(KEY_PENDING_HOUSEHOLD_URI, null)?.let {
                StoredHouseholdLink(
                    it,
                    prefs.getLong(KEY_PENDING_HOUSEHOLD_SAVED_AT, 0L),
                    prefs.getString(KEY_PENDING_HOUSEHOLD_OWNER, null),
                )
            }
        },
        write = {
            prefs.edit()
                .putString(KEY_PENDING_HOUSEHOLD_URI, it.uri)
                .putLong(KEY_PENDING_HOUSEHOLD_SAVED_AT, it.savedAtMs)
                .putString(KEY_PENDING_HOUSEHOLD_OWNER, it.ownerId)
                .commit()
        },
        clearStored = {
            prefs.edit()
                .remove(KEY_PENDING_HOUSEHOLD_URI)
                .remove(KEY_PENDING_HOUSEHOLD_SAVED_AT)
                .remove(KEY_PENDING_HOUSEHOLD_OWNER)
                .commit()
        },
    )

    // The push source and backend kind are fixed when the singleton is built.
    private val sync: SyncPushSource? = syncSource
    private val fake = backend is FakeTikramBackend
    private val watcher = LongPollServerEvents(PollSource.of(backend), targets, {
        val base = if (sync != null) LongPollServerEvents.Config.besidePushes()
        else LongPollServerEvents.Config()
        // Against the fake backend a 3 s long-poll timeout replaces the configured one.
        if (fake) base.copy(waitS = 3) else base
    })
    private val pushes: D039ServerEvents? =
        sync?.let { D039ServerEvents(it, PollSource.of(backend), { model.threadId }) }

    @Volatile private var netScheduled = false

    val snapshot: StateFlow<WatchSnapshot> get() = watcher.snapshot
    internal val events: SharedFlow<Delivered> = outgoing.asSharedFlow()
    val work: StateFlow<WorkDecision> = decision.asStateFlow()

    /** Mirrors the foreground with the [HOLDER_UI] claim; also wakes the loop. */
    val foreground = MutableStateFlow(false)

    init {
        pendingHouseholdLink.updateSession(backend.session.state.value)
        // Restore a persisted household invite.
        pendingHouseholdLink.restore()?.let { model.live.pendingLink = it }
        scope.launch {
            backend.session.state.collectLatest { pendingHouseholdLink.updateSession(it) }
        }
        scope.launch { followTargets() }
        scope.launch {
            // distinctUntilChanged means a second holder does not restart the sources.
            // collectLatest cancels the running sources when the last holder leaves or the epoch
            // changes, then reopens them under the new epoch.
            combine(holders.map { it.isNotEmpty() }.distinctUntilChanged(), sourceEpoch) { on, epoch -> on to epoch }
                .collectLatest { (on, epoch) -> if (on) runSources(epoch) }
        }
        scope.launch { followWork() }
    }

    /** Hold live updates for [holder]; balanced with [release]. */
    fun acquire(holder: String) { holders.value = holders.value + holder }
    /**
     * holders is a set, not a count: two acquire calls for one holder are undone by a single
     * release.
     */
    fun release(holder: String) { holders.value = holders.value - holder }

    /**
     * The UI's foreground state: mirrored into [foreground] and the [HOLDER_UI]
     * claim. Coming to the foreground also wakes the watcher and the work loop.
     */
    fun setForeground(on: Boolean) {
        foreground.value = on
        if (on) acquire(HOLDER_UI) else release(HOLDER_UI)
        if (on) { watcher.wake(); pokes.trySend(Unit) }
    }

    /**
     * Route a launch intent's deep link into the pending link. Intents
     * relaunched from history ([Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY])
     * are ignored. A household invite stays pending only if
     * [PendingHouseholdLink] retains it.
     */
    fun openFrom(intent: Intent?) {
        if (intent == null) return
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        DeepLink.parse(intent.dataString)?.also { link ->
            pendingHouseholdLink.clear()
            pendingHouseholdLink.updateSession(backend.session.state.value)
            // A household invite that PendingHouseholdLink refuses to retain leaves no pending
            // link at all.
            if (link.route == "rn-household-join" && !pendingHouseholdLink.retain(link)) {
                model.live.pendingLink = null
                return
            }
            model.live.pendingLink = link
        }
    }

    /**
     * Claim a pending deep link ONLY when the target is unlocked, and return
     * it to apply; otherwise HOLD it and return null. A link that arrives before
     * [InAppRouter.unlocked] is not consumed — it survives until the route
     * unlocks (sign-out clears it). A household invite is claimed only through
     * [PendingHouseholdLink].
     */
    fun consumePendingLink(link: DeepLink, route: String?): DeepLink? {
        // Only the link still pending, compared by equality, can be claimed; otherwise it stays
        // held.
        if (!InAppRouter.unlocked(route) || model.live.pendingLink != link) return null
        if (link.route == "rn-household-join") {
            pendingHouseholdLink.updateSession(backend.session.state.value)
            if (pendingHouseholdLink.takeIfUnlocked(route) != link) {
                // Keep/retry a durable candidate; drop only stale in-memory truth.
                if (pendingHouseholdLink.restore() == null) model.live.pendingLink = null
                return null
            }
        }
        model.live.pendingLink = null
        return link
    }

    /** Sign-out clearance: a link belonging to the previous session must never
     * open for the next one. Preserves unrelated deep links. */
    private fun clearPendingHouseholdInvite() {
        pendingHouseholdLink.clear()
        // Other deep-link routes survive sign-out.
        if (model.live.pendingLink?.route == "rn-household-join") model.live.pendingLink = null
    }

    // ── notification preferences ──────────────────────────────────────────────

    fun notificationsEnabled(): Boolean =
        NotificationManagerCompat.from(app).areNotificationsEnabled()

    /** Is the one-tap pause in force at [now]? */
    fun paused(now: Long = System.currentTimeMillis()): Boolean =
        prefs.getLong(KEY_PAUSED_UNTIL, 0) > now

    fun pauseUntilMorning(now: Long = System.currentTimeMillis()) {
        // apply writes asynchronously; clearing the decision here keeps the current work from
        // waiting for the next tick.
        prefs.edit().putLong(KEY_PAUSED_UNTIL, ActiveWork.nextMorning(now)).apply()
        // Drop the current work decision at once.
        decision.value = WorkDecision.NONE
    }

    fun resume() {
        prefs.edit().remove(KEY_PAUSED_UNTIL).apply()
        // The poke re-evaluates work at once instead of after up to 2 s.
        pokes.trySend(Unit)
    }

    // ── coordination ──────────────────────────────────────────────────────────

    /** One cheap tick: the targets follow holders immediately. */
    private suspend fun followTargets() {
        while (true) {
            // The target tick suspends while nobody holds live updates and runs once per second
            // otherwise.
            holders.first { it.isNotEmpty() }
            targets.value = readTargets()
            refreshSourceOwner()
            delay(TARGETS_TICK_MS)
        }
    }

    /** A change of owner revokes the fence and starts a new source epoch. */
    private fun refreshSourceOwner() {
        // A paused source has no owner.
        val desired = if (sourcePaused) null else notificationOwner()
        // Without this early return every one-second tick would bump the epoch and restart the
        // sources.
        if (desired == sourceBoundOwner) return
        sourceBoundOwner = desired
        notificationFence.revoke {}
        sourceEpoch.value = notificationFence.epoch()
        // Keys seen under the previous owner must not suppress the new owner's first events.
        synchronized(recent) { recent.clear() }
    }

    private fun readTargets(): WatchTargets {
        val active = backend.contexts.active.value
        val roundAt = model.roundStartedAt
        // roundStartedAt is compared against elapsedRealtime, so it must be on that clock. A round
        // started 90 s ago is fresh; one started 150 s ago is not (limit 120 000 ms).
        val fresh = roundAt > 0 && SystemClock.elapsedRealtime() - roundAt < FRESH_ROUND_MS
        return WatchTargets(
            signedIn = backend.session.state.value.signedIn,
            contextKey = active?.key,
            contextKind = active?.kind,
            threadId = model.threadId,
            roundId = model.roundId,
            roundFresh = fresh,
            jobId = model.jobId,
            intentId = model.intentId,
        )
    }

    fun notificationOwner(): NotificationOwner? = backend.session.state.value.let { s ->
        val user = s.verifiedUserId
        if (!s.signedIn || user == null) null
        else NotificationOwner(user, s.authGeneration, backend.contexts.active.value?.key)
    }

    private suspend fun runSources(epoch: Long) {
        // The owner is captured once per epoch. Every event is accepted only
        // while both the same epoch and an equal owner remain current.
        val ownerAtLevel2 = if (sourcePaused) null else notificationOwner()
        merge(*buildList<Flow<ServerEvent>> {
            add(watcher.events)
            pushes?.let { add(it.events) }
        }.toTypedArray()).collect { deliver(it, epoch, ownerAtLevel2) }
    }

    private suspend fun deliver(event: ServerEvent, epoch: Long, owner: NotificationOwner?) {
        // An event is dropped unless its epoch is still current and the owner captured for that
        // epoch still equals the live owner. A stop, sign-out or context switch between emission
        // and delivery therefore discards it.
        if (epoch != sourceEpoch.value || owner == null || owner != notificationOwner()) return
        // Every accepted frame wakes the model poll; unknown frames only wake the watcher.
        Polling.wake()
        if (event is ServerEvent.Unknown) {
            watcher.wake()
            return
        }
        // With pushes attached, each push also refreshes the long-poll snapshot.
        if (pushes != null) watcher.wake()
        // put returns null only for a key not already in the window, so the second copy of an
        // event from the other source is skipped here.
        val firstDelivery = synchronized(recent) { recent.put(event.key, true) == null }
        if (!firstDelivery) return  // already delivered by the other source
        // Only events that map to a known context surface.
        val target = EventPolicy.contextFor(event, backend.contexts.contexts.value, backend.contexts.active.value)
            ?: return
        outgoing.emit(Delivered(event, target, owner, epoch))
        // The poke re-evaluates work right after a delivered event.
        pokes.trySend(Unit)
    }

    private suspend fun followWork() {
        // Work is only evaluated while someone holds live updates.
        holders.first { it.isNotEmpty() }
        while (true) {
            val next = ActiveWork.decide(workInputs())
            decision.value = next
            val enabled = ActiveWork.shouldRun(next, notificationsEnabled())
            // The service is started only while in the foreground. A failed start is logged by
            // exception class, and the loop keeps running.
            if (enabled && foreground.value && !LiveUpdatesService.running) {
                try {
                    LiveUpdatesService.start(app)
                } catch (e: Exception) {
                    Log.w(TAG, "live updates service not started: ${e.javaClass.simpleName}")
                }
            }
            // Schedule the safety net once per signed-in session.
            if (targets.value.signedIn && !netScheduled) {
                netScheduled = true
                runCatching { SafetyNet.schedule(app) }
            }
            // Baseline here, independent of the notify/stop decision.
            keepBaseline()
            // Re-evaluate on a poke or after the work tick.
            withTimeoutOrNull(WORK_TICK_MS) { pokes.receive() }
            holders.first { it.isNotEmpty() }   // suspend while nobody needs us
        }
    }

    /** Stores the diff of the latest snapshot against the seen state as the
     * new baseline, once per snapshot. */
    private fun keepBaseline() {
        val snap = watcher.snapshot.value
        val key = snap.contextKey ?: return
        // Identity check: the diff runs once per snapshot object, not once per tick.
        if (snap === savedSnapshot) return
        savedSnapshot = snap
        // Only the new seen state from the diff is kept.
        val (_, next) = SafetyNet.diff(seen.load(key), snap.jobs.values.toList(), snap.leads, snap.intents, key)
        seen.save(key, next)
    }

    private var savedSnapshot: WatchSnapshot? = null

    private fun workInputs(): WorkInputs {
        val snap = watcher.snapshot.value
        val current = targets.value
        // Snapshot jobs, leads and round only count when loaded for the current context.
        val sameContext = snap.contextKey == current.contextKey
        val now = System.currentTimeMillis()
        val followed = current.jobId
        // A snapshot from another context contributes no jobs.
        val jobs = (if (!sameContext) mutableMapOf()
        else snap.jobs.mapValues { (id, job) ->
            JobWork(
                id,
                job.status,
                snap.doneAt[id]?.let { now - it },
            )
        }.toMutableMap()).apply {
            // A followed job not yet loaded counts as booked unless reported missing.
            if (followed != null && !containsKey(followed) &&
                "job:$followed" !in snap.missing
            ) {
                // For example, a followed job "42" not in the snapshot and without "job:42" in
                // missing is counted as booked.
                put(followed, JobWork(followed, "booked"))
            }
        }
        val round = snap.round?.takeIf {
            sameContext && it.id == current.roundId
        }
        val leads = if (sameContext) snap.leads else null
        return WorkInputs(
            signedIn = current.signedIn,
            contextKind = current.contextKind,
            roundOpen = current.roundId != null && "round:${current.roundId}" !in snap.missing && round?.finished != true,
            jobs = jobs.values.toList(),
            openLeads = leads.orEmpty().count { (it.status ?: "") in ActiveWork.OPEN_LEADS },
            paused = paused(now),
            category = model.category,
        )
    }

    companion object {
        const val HOLDER_UI: String = "ui"
        const val HOLDER_SERVICE: String = "service"

        private const val TAG = "LiveUpdates"
        private const val PREFS = "tikram_notify"
        private const val KEY_PAUSED_UNTIL = "paused_until"
        private const val KEY_PENDING_HOUSEHOLD_URI = "pending_household_link_uri"
        private const val KEY_PENDING_HOUSEHOLD_SAVED_AT = "pending_household_link_saved_at"
        private const val KEY_PENDING_HOUSEHOLD_OWNER = "pending_household_link_owner"
        // Size of the dedup window.
        private const val RECENT_KEYS = 256
        // A round start is trusted as fresh only briefly.
        const val FRESH_ROUND_MS: Long = 2L * 60 * 1000
        // Event-source targets: immediate on holder change, never in a fast loop.
        private const val TARGETS_TICK_MS: Long = 1_000L
        // Re-evaluation interval of the work decision.
        private const val WORK_TICK_MS: Long = 2_000L

        /**
         * Optional push-event source, read once when the singleton is built;
         * null (the default) leaves the watcher in long-poll mode.
         */
        @Volatile var syncSource: SyncPushSource? = null

        @Volatile private var instance: LiveUpdates? = null

        /** The process singleton, built on first use from the application context. */
        fun get(context: Context): LiveUpdates =
            instance ?: synchronized(this) {
                instance ?: run {
                    // The application context is kept so the singleton holds no activity.
                    val app = context.applicationContext
                    val model = FlowModel.get(app, ProcessSession.get(app))
                    LiveUpdates(app, model).also { instance = it }
                }
            }

        /** The process singleton if already built; never builds it. */
        fun peek(): LiveUpdates? = instance

        fun start(context: Context, reason: String) {
            Log.i(TAG, "start: $reason")
            val i = get(context)
            // Starting also lifts a one-tap pause by clearing paused_until.
            i.resume()
            // Reopen the sources for the current owner.
            i.sourcePaused = false
            i.targets.value = i.readTargets()
            i.refreshSourceOwner()
            i.watcher.wake()
        }

        /**
         * Pause the sources and fence any in-flight delivery, then stop the
         * service. On [signOut] also clears notifications, the safety net, the
         * seen state and any pending household invite.
         */
        fun stop(context: Context, reason: String, signOut: Boolean = false) {
            Log.i(TAG, "stop: $reason")
            val app = context.applicationContext
            val i = peek()
            if (i != null) {
                // Pause first so no old delivery reaches the next owner.
                i.sourcePaused = true
                i.notificationFence.revoke {
                    if (signOut) NotificationManagerCompat.from(app).cancelAll()
                }
                // The new epoch cancels the current runSources and fails the epoch check in any
                // delivery already in flight.
                i.sourceEpoch.value = i.notificationFence.epoch()
                i.sourceBoundOwner = null
                synchronized(i.recent) { i.recent.clear() }
                i.targets.value = i.readTargets()
            } else if (signOut) {
                // No singleton in this process; still clear notifications.
                NotificationManagerCompat.from(app).cancelAll()
            }
            if (signOut) {
                runCatching { SafetyNet.cancel(app) }
                // A fresh SeenStore is used so seen state is cleared even without a singleton.
                SeenStore(app).clear()
                // The next signed-in session schedules the safety net again.
                i?.netScheduled = false
                i?.clearPendingHouseholdInvite()
                // Removed directly so the invite is cleared even when no singleton exists in this
                // process.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_PENDING_HOUSEHOLD_URI)
                    .remove(KEY_PENDING_HOUSEHOLD_SAVED_AT)
                    .remove(KEY_PENDING_HOUSEHOLD_OWNER)
                    .commit()
            }
            // The service is stopped whether or not a singleton exists.
            LiveUpdatesService.stop(app)
        }
    }
}
