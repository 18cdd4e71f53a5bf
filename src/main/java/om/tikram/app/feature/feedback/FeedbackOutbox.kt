/*
 * Keeps user feedback reports as JSON rows, with optional JPEG screenshots, in one queue directory
 * and sends them for the signed-in, verified owner. submit and storeAndSchedule write a row under
 * storageLock, ask the scheduler for a WorkManager run and start a drain. flushNow, serialised by
 * drainLock, prunes and reads the queue and then steps the owner's unclaimed rows through attempt:
 * post, screenshot upload, polling, and then finish, refused or failRetryable. Row writes and
 * outcome publishes for a verified owner pass through the OwnerErasureFence, and the drain also
 * commits through commitIfCurrent, so nothing lands once the identity changed or the owner was
 * erased. Rows written before sign-in carry a "pre-auth:" owner and are copied to the signed-in
 * owner by claimUnsent, linked through claimedAs, claimOwner and claimCompleted.
 */
package om.tikram.app.feature.feedback

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import om.tikram.app.data.TikramData
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.CmfCodec
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.live.LiveTikramBackend
import om.tikram.app.data.repo.newId
import om.tikram.app.data.session.Hex
import om.tikram.app.data.session.SessionStore
import om.tikram.app.media.OwnerErasureFence
import om.tikram.app.notify.ProcessSession

/**
 * Each report id owns up to four files in the queue directory: the row, a temp copy, a backup copy
 * and a screenshot. scheduler receives a delay in seconds, and senderFactory and session are read
 * again on every use. The default commitIfCurrent runs the action only while identity() still
 * equals the given owner.
 */
class FeedbackOutbox(
    dir: File,
    private val scheduler: (delayS: Long) -> Unit,
    senderFactory: () -> FeedbackSender?,
    session: () -> SessionStore,
    /** The active feedback identity, or null when nobody is signed in. */
    private val identity: () -> FeedbackOwner? = { defaultIdentity()
    },
    /** Runs the action only while the given owner is still the active identity. */
    private val commitIfCurrent: (FeedbackOwner, () -> Unit) -> Boolean = { owner, action ->
        if (identity() == owner) { action(); true } else false
    },
    /** Current app versionCode. */
    private val appVersion: () -> Int = { 0 },
    /** Erasure fence for owner replacement and sign-out. */
    private val erasureFence: OwnerErasureFence = OwnerErasureFence(File(dir, "owner-erasure")),
    /** The current restart ceiling in seconds, read per run. */
    private val maxAutoRestartSecs: () -> Int = { 600 },
) {

    /** The queue directory, canonicalised at construction; falls back to the absolute path. */
    private val dir: File = runCatching { dir.canonicalFile }.getOrElse { dir.absoluteFile }

    // SupervisorJob keeps one failed launched flush or retry from cancelling the other coroutines
    // in this scope, and all of them run on the IO dispatcher.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Guards queue I/O. */
    private val storageLock = Mutex()

    /** Allows one drain run at a time. */
    private val drainLock = Mutex()

    /** Latest outcome per report id. */
    private val state =
        MutableStateFlow<Map<String, ReportOutcome>>(emptyMap())
    // Read-only view of the outcome map, one entry per report id where the latest publish wins;
    // pruneExpired and eraseOwnerFiles also take entries out.
    val outcomes: StateFlow<Map<String, ReportOutcome>> = state.asStateFlow()

    /** Ownerless pre-auth namespace, installed once and kept in a marker file. */
    @Synchronized
    fun preAuthOwner(): String {
        // The marker is reused only when its trimmed text is 36 hex digits or dashes. Otherwise a
        // new id is made and written, because the elvis branch's also applies to newId() alone.
        // For example, with no marker file a new id is stored and "pre-auth:<id>" is returned, and
        // later calls return the same string. @Synchronized keeps two callers from each writing
        // their own id.
        dir.mkdirs()
        val marker = File(dir, "pre-auth-owner")
        val existing = if (marker.isFile) marker.readText().trim() else null
        val install =
            existing?.takeIf { it.matches(Regex("[0-9a-fA-F-]{36}")) } ?: newId()
                .also { marker.writeText(it) }
        return "pre-auth:$install"
    }

    // Volatile so a replacement factory set on one thread is seen by flushes running on IO
    // threads.
    @Volatile
    var senderFactory: () -> FeedbackSender? = senderFactory

    @Volatile
    var session: () -> SessionStore = session

    // Fire-and-forget: the caller returns at once, and failures show up only in outcomes.
    fun submit(report: QueuedReport, screenshot: ByteArray) {
        // Publish Sending before the scope hop so the outcome map already shows the report as working.
        publish(ReportOutcome(report.id, ReportOutcome.State.Sending, owner = report.owner))
        scope.launch {
            // An unwritable queue is reported as a permanent rejection.
            try {
                // write refuses an id that already has any file and throws IOException, so a
                // repeated submit of the same id ends as Rejected with reason "disk". A refusal by
                // the erasure fence also ends this way.
                storageLock.withLock { write(report.copy(stored = true), screenshot) }
            } catch (e: IOException) {
                Log.w(TAG, "report ${report.id} could not be written", e)
                publish(
                    ReportOutcome(
                        report.id,
                        ReportOutcome.State.Rejected,
                        reason = "disk",
                        message = e.message,
                        owner = report.owner,
                    ),
                )
                return@launch
            }
            // Schedule for the reporter.
            scheduleIfSendable(report)
            // The drain runs in the same coroutine right after the write, so a report written a
            // moment ago is tried without waiting for the scheduled worker.
            flushNow()
        }
    }

    /** Stores the report on the IO dispatcher, then schedules it and starts a flush. */
    suspend fun storeAndSchedule(report: QueuedReport, screenshot: ByteArray?) {
        // Unlike submit, this publishes no Sending outcome and lets an IOException from the write
        // reach the caller, before anything is scheduled.
        withContext(Dispatchers.IO) {
            storageLock.withLock { write(report.copy(stored = true), screenshot) }
        }
        scheduleIfSendable(report)
        flush()
    }

    /** Schedules the report only when its owner is the active identity and a session token exists. */
    private fun scheduleIfSendable(report: QueuedReport) {
        // A report whose owner is not the active user, or any report while the session has no
        // access token, stays on disk with no run scheduled. For a pre-auth identity,
        // scheduleIfEligible declines because activeEligible needs a verified id.
        val current = identity() ?: return
        if (
            current.userId == report.owner && session().accessToken != null
        ) {
            scheduleIfEligible(current, 0)
        }
    }

    /** True when a file for this report is stored and, for an owned report, its owner is still eligible. */
    @Synchronized
    fun hasStored(id: String): Boolean {
        // The row, temp and backup copies are checked in that order, the same order pending() uses
        // to read them.
        val candidates = listOf(reportFile(id), tempFile(id), backupFile(id))
        val rawPresent = candidates.any(File::isFile)
        val report = candidates
            .firstNotNullOfOrNull { candidate ->
                if (!candidate.isFile) {
                    return@firstNotNullOfOrNull null
                }
                runCatching { JSON.decodeFromString(QueuedReport.serializer(), candidate.readText()) }
                    .getOrNull()
                    ?.takeIf { it.id == id }
            }
            ?: return rawPresent
        // Rows with neither a verified owner nor a verified claim owner skip the fence and count
        // as stored.
        val ownerId = reportFenceOwner(report) ?: return true
        var present = false
        // The check is repeated inside the fence, so a report of an erased owner reads as absent
        // even while its files are still on disk.
        val eligible =
            erasureFence.commitIfEligible(ownerId) {
                present = listOf(reportFile(id), tempFile(id), backupFile(id)).any(File::isFile)
            }
        return eligible && present
    }

    /** Erases all of a verified owner's queued reports. */
    suspend fun eraseOwner(verifiedOwnerId: String): Boolean {
        // Pre-auth or blank ids are refused. The fence is marked before any file is deleted, so
        // fenced writes for this owner are already refused while the files are removed. The result
        // is eraseOwnerFiles' completeness flag.
        if (!isVerifiedOwnerId(verifiedOwnerId) || !erasureFence.markErased(verifiedOwnerId)) {
            return false
        }
        return storageLock.withLock {
            eraseOwnerFiles(verifiedOwnerId)
        }
    }

    // Non-suspending wrapper for callers outside a coroutine; the FlushResult is discarded.
    fun flush() {
        scope.launch {
            flushNow()
        }
    }


    // drainLock is held for the whole run, including network calls and poll delays, so a second
    // caller suspends until the first run ends. With no identity, the block below still prunes,
    // but the run then returns FlushResult(false). A pre-auth or erased identity returns before
    // any disk work.
    suspend fun flushNow(scheduleRetries: Boolean = true): FlushResult = drainLock.withLock {
        val active = identity()
        if (active != null && !activeEligible(active)) return FlushResult(false)

        val queue = storageLock.withLock {
            if (active != null && !activeEligible(active)) {
                null
            } else {
                // Legacy rows are only promoted for the owner that is still current.
                val protectedIds = active?.takeIf { isCurrent(it) }?.let { promoteLegacyPendingRows(it) }
                // Pruning runs before the queue is read, so expired rows are never sent.
                pruneExpired(System.currentTimeMillis(), protectedIds ?: emptySet())
                pending()
            }
        }
        if (queue == null || active == null || !activeEligible(active)) return FlushResult(false)

        // Without a sender nothing is tried and no retry is reported.
        val sender = senderFactory() ?: return FlushResult(false)

        var retry = false
        var retryAfterS = 0L
        // Rows already copied into a child (claimedAs set) are left out because the child row
        // carries the send; pending() has sorted them oldest first.
        val mine = queue.filter { it.owner == active.userId && it.claimedAs == null }
        for ((index, report) in mine.withIndex()) {
            if (!activeEligible(active)) break
            // attempt turns API and I/O errors into Steps itself; anything else is handled here.
            // The row is read again: if it is gone or posted the step is Done, and if the owner
            // changed a 60-second retry is asked for. Otherwise it is counted as a retryable
            // failure with no minimum delay, so backoff alone sets the wait.
            val step = try {
                attempt(report, sender, active)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("FeedbackOutbox", "report ${report.id}: unexpected failure", e)
                val current = storageLock.withLock { pending().firstOrNull { it.id == report.id } }
                when {
                    current == null || current.status == "posted" -> Step.Done
                    !activeEligible(active) || current.owner != active.userId ->
                        Step.Later(60L, true, "retry")
                    else -> failRetryable(
                        current,
                        e.javaClass.simpleName,
                        0L,
                        "retry",
                        "retry",
                        active = active,
                    )
                }
            }

            // Later stops the drain, Again continues with the next row but asks for a retry, and
            // Done continues.
            when (step) {
                is Step.Later -> {
                    if (step.schedule) {
                        retry = true
                        // The run reports the longest wanted delay; for example, Again(60)
                        // followed by Later(120) yields 120.
                        retryAfterS = max(retryAfterS, step.delayS)
                    }
                    // Everything queued after a blocked report waits behind it.
                    for (rest in mine.subList(index + 1, mine.size)) {
                        if (activeEligible(active) && rest.status == "pending") {
                            publish(waiting(rest, step.behind, step.behindRetryAfterS), active)
                        }
                    }
                    // Rows after the blocker are not tried in this run; they were only marked
                    // Waiting above.
                    break
                }
                is Step.Again -> {
                    retry = true
                    retryAfterS = max(retryAfterS, step.delayS)
                }
                else -> Unit
            }
        }

        if (!activeEligible(active)) return FlushResult(false)
        // With scheduleRetries false nothing is scheduled here, and the caller reads retry and
        // retryAfterS from the result instead.
        if (retry && scheduleRetries) {
            scheduleIfEligible(active, retryAfterS)
        }
        FlushResult(retry, retryAfterS)
    }

    /** Re-arms the signed-in owner's rows left by an interrupted run, so the first flush sends them. */
    suspend fun requeueInterruptedForAuthenticatedOwner() {
        // Pre-auth identities and stale owners are skipped; promoteLegacyPendingRows expects
        // storageLock to be held, which it takes here.
        val active = identity()?.takeIf { !it.userId.startsWith("pre-auth:") && isCurrent(it) } ?: return
        storageLock.withLock { promoteLegacyPendingRows(active) }
    }

    // Re-arms the active owner's unclaimed legacy rows to retry until accepted and returns their ids.
    private fun promoteLegacyPendingRows(active: FeedbackOwner): Set<String> {
        // Rows already marked retryUntilAccepted are left alone. Only this owner's unclaimed
        // pending or gave_up rows are picked, and the caller holds storageLock.
        val eligible = pending().filter { report ->
            report.owner == active.userId &&
                report.claimedAs == null &&
                !report.retryUntilAccepted &&
                report.status in setOf("pending", "gave_up")
        }
        if (eligible.isEmpty()) return emptySet()
        // The ids come from the selection made before the commit, in queue order, whether or not
        // each row is then saved.
        val protectedIds = eligible.mapTo(LinkedHashSet()) { it.id }
        commitIfCurrent(active) {
            for (report in eligible) {
                // Re-read under the commit so a row changed in the meantime is not overwritten.
                val latest = pending().firstOrNull { it.id == report.id } ?: continue
                if (
                    latest.owner != active.userId ||
                    latest.claimedAs != null ||
                    latest.retryUntilAccepted ||
                    latest.status !in setOf("pending", "gave_up")
                ) continue
                // A gave_up row is revived as pending with a fresh counter under the current
                // version. A pending row keeps its attempts and error and only gains
                // retryUntilAccepted. That flag exempts it from pruning and from being dropped
                // after a day unsettled.
                val gaveUp = latest.status == "gave_up"
                save(
                    latest.copy(
                        status = if (gaveUp) "pending" else latest.status,
                        attempts = if (gaveUp) 0 else latest.attempts,
                        attemptVersion = if (gaveUp) appVersion() else latest.attemptVersion,
                        lastError = if (gaveUp) null else latest.lastError,
                        retryUntilAccepted = true,
                    ),
                )
            }
        }
        return protectedIds
    }

    // Each discovered row with a verified owner or claim owner is read again inside that owner's
    // fence. It is dropped if the owner was erased, or if no copy still decodes with the same id
    // and fence owner. Rows with no verified owner pass through unchanged.
    @Synchronized
    fun pending(): List<QueuedReport> =
        pendingRaw().mapNotNull { discovered ->
            val ownerId = reportFenceOwner(discovered) ?: return@mapNotNull discovered
            var current: QueuedReport? = null
            // Re-read the record inside the erasure fence so an erased owner's rows are dropped.
            val admitted = erasureFence.commitIfEligible(ownerId) {
                current = listOf(
                    reportFile(discovered.id),
                    tempFile(discovered.id),
                    backupFile(discovered.id),
                ).firstNotNullOfOrNull { file ->
                    if (!file.isFile) {
                        null
                    } else {
                        runCatching {
                            JSON.decodeFromString(QueuedReport.serializer(), file.readText())
                        }.getOrNull()?.takeIf {
                            it.id == discovered.id && reportFenceOwner(it) == ownerId
                        }
                    }
                }
            }
            if (admitted) current else null
        }.sortedBy { it.createdAtMs }

    @Synchronized
    private fun pendingRaw(): List<QueuedReport> {
        // A missing directory or a listing failure yields an empty queue.
        val files = dir.listFiles { file ->
            file.isFile && (
                file.name.endsWith(".json") ||
                    file.name.endsWith(".json.tmp") ||
                    file.name.endsWith(".json.bak")
                )
        } ?: return emptyList()
        // Each id is taken from whichever of the three suffixes its file has, and the set removes
        // duplicates across copies.
        val ids = files.mapNotNull { file ->
            when {
                file.name.endsWith(".json.tmp") -> file.name.removeSuffix(".json.tmp")
                file.name.endsWith(".json.bak") -> file.name.removeSuffix(".json.bak")
                else -> file.name.removeSuffix(".json")
            }
        }.toSet()
        // The first copy that decodes wins, without checking that its id matches the file name.
        return ids.mapNotNull { id ->
            // The primary file wins; the temp and backup copies cover an interrupted write.
            val report = listOf(reportFile(id), tempFile(id), backupFile(id)).firstNotNullOfOrNull { file ->
                if (!file.isFile) {
                    null
                } else {
                    runCatching {
                        JSON.decodeFromString(QueuedReport.serializer(), file.readText())
                    }.getOrNull()
                }
            }
            // An id with no readable copy is skipped but its files stay on disk; a failure to log
            // is ignored.
            if (report == null) {
                runCatching {
                    Log.w("FeedbackOutbox", "unreadable feedback record retained for recovery: $id")
                }
            }
            report
        }.sortedBy { it.createdAtMs }
    }

    // Null for a pre-auth identity as well as when nobody is signed in.
    fun verifiedOwner(): FeedbackOwner? =
        identity()?.takeUnless { it.userId.startsWith("pre-auth:") }

    // Rows of this owner not yet accepted by the server (no serverId) and not copied into a child.
    fun heldFor(owner: FeedbackOwner): List<QueuedReport> =
        pending().filter { report ->
            report.owner == owner.userId && report.serverId == null && report.claimedAs == null
        }

    // Null when no sender is available.
    suspend fun mineFor(owner: FeedbackOwner): List<MyReport>? = senderFactory()?.mineFor(owner)

    // Returns the oldest pending pre-auth or ownerless row that is not marked for automatic
    // sending and whose claim is not completed. An already claimed row qualifies only for the same
    // claim owner, and only while no row with its claimedAs id and that owner is queued.
    // claimUnsent can then write the child again under the same id.
    fun unownedForExplicitSend(owner: String, excludedId: String? = null): QueuedReport? {
        val reports = pending()
        return reports.firstOrNull { report ->
            report.id != excludedId &&
                report.status == "pending" &&
                (report.owner == null || report.owner.startsWith("pre-auth:")) &&
                !report.autoSendAfterSignIn &&
                !report.claimCompleted &&
                (
                    report.claimedAs == null ||
                        (
                            report.claimOwner == owner &&
                                reports.none { it.id == report.claimedAs && it.owner == owner }
                            )
                    )
        }
    }

    // Runs wholly under storageLock. The source must be pending, have no serverId and be pre-auth
    // or ownerless. Its claim must not be completed, and any claim must belong to the active user.
    // Any failed check returns null.
    suspend fun claimUnsent(sourceId: String, active: FeedbackOwner): QueuedReport? {
        storageLock.withLock {
            if (!activeEligible(active)) return null
            val legacy = pending().firstOrNull { it.id == sourceId } ?: return null
            if (
                legacy.status != "pending" ||
                legacy.serverId != null ||
                (legacy.owner != null && !legacy.owner.startsWith("pre-auth:"))
            ) return null
            if (
                legacy.claimCompleted ||
                (legacy.claimOwner != null && legacy.claimOwner != active.userId)
            ) return null
            // A source that was claimed before reuses its child id, so a claim interrupted between
            // marking the source and writing the child ends with the same child on the next call.
            val recordId = legacy.claimedAs ?: newId()
            if (legacy.claimedAs == null) {
                // Mark the source with its future child id before the child is written.
                val admitted = legacy.copy(
                    claimedAs = recordId,
                    claimOwner = active.userId,
                )
                var committed = false
                // Null when the identity changed before the commit, or when the save of the marked
                // source failed.
                if (!commitIfCurrent(active) { committed = save(admitted) }) return null
                if (!committed) return null
            }
            if (!activeEligible(active)) return null
            // If the child already exists it is returned as is, but only when it belongs to the
            // active user.
            pending().firstOrNull { it.id == recordId }?.let { existing ->
                return existing.takeIf { it.owner == active.userId && activeEligible(active) }
            }
            // The source screenshot is read inside the active owner's fence; a refusal aborts the
            // claim, while a missing file just means a child without a screenshot.
            val guarded = readScreenshotForOwner(active.userId, sourceId)
            if (!guarded.admitted) return null
            val screenshot = guarded.bytes
            // The child keeps the source's text, screen, meta and screenshot fields but starts
            // fresh. It has no server state and zero attempts, is owned by the active user, and is
            // marked retryUntilAccepted.
            val child = legacy.copy(
                id = recordId,
                createdAtMs = System.currentTimeMillis(),
                autoSendAfterSignIn = false,
                status = "pending",
                serverId = null,
                token = null,
                expiresAt = null,
                tier = null,
                caseId = null,
                attempts = 0,
                attemptVersion = 0,
                lastError = null,
                owner = active.userId,
                ownerAuthority = null,
                claimedAs = null,
                claimOwner = null,
                claimCompleted = false,
                retryUntilAccepted = true,
            )
            var saved = false
            val committed = commitIfCurrent(active) {
                // The Ref.BooleanRef carries the helper's saved flag out of the commit lambda.
                saved = Ref.BooleanRef().also { copyScreenshotAndSave(screenshot, active, recordId, it, child) }.element
            }
            if (!committed || !saved || !activeEligible(active)) return null
            return child
        }
    }

    private fun copyScreenshotAndSave(
        screenshot: ByteArray?,
        active: FeedbackOwner,
        childId: String,
        savedChild: Ref.BooleanRef,
        child: QueuedReport,
    ) {
        // writeScreenshotForOwner creates the file only if none exists, so an existing file under
        // the child id makes the copy report false and the child row is not saved.
        val screenshotCopied = screenshot == null || writeScreenshotForOwner(active.userId, childId, screenshot)
        // The child row is saved only after its screenshot (if any) was written successfully.
        if (screenshotCopied) savedChild.element = save(child)
        // If the row could not be saved, the copied screenshot is removed again.
        if (!savedChild.element && screenshotCopied && screenshot != null) {
            deleteScreenshotForOwner(active.userId, childId)
        }
    }

    // Claims pending reports submitted under a pre-auth owner that were marked to be sent after
    // sign-in, and returns how many of them were claimed for the signed-in owner.
    suspend fun claimSubmittedBeforeSignIn(active: FeedbackOwner): Int {
        // Pre-auth users and stale or erased owners claim nothing.
        if (active.userId.startsWith("pre-auth:") || !activeEligible(active)) return 0
        val ids = storageLock.withLock {
            // Eligibility is checked again once the lock is held.
            if (!activeEligible(active)) emptyList()
            else {
                // A single snapshot of the pending reports decides which ids are claimed; a report
                // already claimed as a copy owned by the active user is skipped.
                val all = pending()
                // A source already claimed is skipped once a child with its claimedAs id and the
                // active owner exists.
                all.filter { it.autoSendAfterSignIn && it.status == "pending" &&
                    it.owner?.startsWith("pre-auth:") == true && !it.claimCompleted && (it.claimedAs == null || all.none { dependent -> dependent.id == it.claimedAs && dependent.owner == active.userId })
                }.map { it.id } }
        }
        var claimed = 0
        // claimUnsent takes storageLock itself, and kotlinx Mutex is not reentrant. So the ids are
        // gathered first and the lock is released before each claim.
        for (id in ids) { if (!activeEligible(active)) break; if (claimUnsent(id, active) != null) claimed += 1 }
        return claimed
    }


    // Moves one row forward as far as it can in this call: revive or reset the counter, post,
    // upload the screenshot, poll for settlement, and then remove it or keep it. Done means
    // nothing more to schedule for this row, and it is also returned whenever the owner stops
    // being current or eligible. Again and Later ask the drain for a retry.
    private suspend fun attempt(
        start: QueuedReport,
        sender: FeedbackSender,
        active: FeedbackOwner,
    ): Step {
        if (
            !activeEligible(active) ||
            start.owner != active.userId ||
            start.claimedAs != null
        ) return Step.Done
        val version = appVersion()
        var report = start
        when {
            // A gave_up row reaching the drain is revived and marked retryUntilAccepted.
            start.status == "gave_up" -> {
                report = start.copy(
                    status = "pending",
                    attempts = 0,
                    attemptVersion = version,
                    lastError = null,
                    retryUntilAccepted = true,
                )
                if (!commitIfCurrent(active) { save(report) }) return Step.Done
            }

            // A counter from an older app version restarts; for example, 2 attempts under version
            // 10 become 0 attempts under version 11. Only a pending row gets this reset.
            start.status == "pending" && start.attemptVersion != version && start.attempts > 0 -> {
                report = start.copy(attempts = 0, attemptVersion = version, lastError = null)
                if (!commitIfCurrent(active) { save(report) }) return Step.Done
            }
        }
        // Only pending rows are posted; a row already posted goes straight to the screenshot and
        // polling steps.
        if (report.status == "pending") {
            // Without a token the row blocks the drain with reason "sign_in" and nothing is
            // scheduled, since waiting will not help until a token exists.
            if (!activeEligible(active) || session().accessToken == null) {
                publish(waiting(report, detail = "sign_in"), expected = active)
                return Step.Later(delayS = 0L, schedule = false, behind = "sign_in")
            }
            // meta is stored as hex-encoded CMF; bytes that fail to decode or are not a CmfObject
            // are sent as null meta. Screenshot metadata is sent only while the local file exists.
            val body =
                FeedbackIn(
                    clientReportId = report.id,
                    text = report.text,
                    screen = report.screen,
                    meta = report.metaHex?.let { hex -> runCatching { CmfCodec.decode(Hex.decode(hex)) as? CmfObject }
                        .getOrNull() },
                    screenshot = screenshotIn(report, active.userId),
                )
            val receipt: FeedbackReceipt
            try {
                // A refusal here ends the row for this run with nothing scheduled.
                if (!admitNetwork(active)) return Step.Done
                receipt = sender.postFor(body, owner = active)
            } catch (error: TikramApiException) {
                if (!activeEligible(active)) return Step.Done
                return refused(report, error, active)
            } catch (error: IOException) {
                if (!activeEligible(active)) return Step.Done
                return later(report, error, active)
            }
            if (!activeEligible(active)) return Step.Done
            // Without an upload URL there is nothing to upload, so the screenshot counts as sent.
            // The attempt counter restarts so that upload failures are counted from zero.
            report = report.copy(
                screenshotSent = receipt.screenshotUploadUrl == null,
                status = "posted",
                serverId = receipt.id,
                uploadUrl = receipt.screenshotUploadUrl,
                reference = receipt.reference,
                issueNumber = receipt.issueNumber,
                issueUrl = receipt.issueUrl,
                attempts = 0,
                lastError = null,
            )
            if (!commitIfCurrent(active) { save(report) }) return Step.Done
            if (!publish(posted(report), expected = active)) return Step.Done
            // The row is saved and Posted is published first. A receipt that is already settled
            // finishes at once, removing the row.
            if (receipt.settled) return finish(report, receipt.failed, active)
        }
        if (!report.screenshotSent) {
            val upload = report.uploadUrl
            val shot = readScreenshotForOwner(active.userId, report.id)
            if (!shot.admitted) return Step.Done
            val bytes = shot.bytes
            // With no upload URL or no local bytes, the else branch below only marks the
            // screenshot as sent.
            if (upload != null && bytes != null) {
                try {
                    if (!admitNetwork(active)) return Step.Done
                    sender.putScreenshotFor(upload, bytes, report.screenshotMime ?: "image/jpeg", active)
                    if (!activeEligible(active)) return Step.Done
                    report = report.copy(screenshotSent = true)
                    if (!commitIfCurrent(active) {
                            save(report)
                            // The local screenshot is deleted only together with saving the sent
                            // flag, inside the same commit.
                            deleteScreenshotForOwner(active.userId, report.id)
                        }
                    ) return Step.Done
                } catch (error: TikramApiException) {
                    // An API refusal of the upload gives up on the screenshot but keeps the
                    // report, recording the error code.
                    if (!activeEligible(active)) return Step.Done
                    report = report.copy(screenshotSent = true, lastError = "screenshot: ${error.code}")
                    if (!commitIfCurrent(active) {
                            save(report)
                            deleteScreenshotForOwner(active.userId, report.id)
                        }
                    ) return Step.Done
                } catch (error: IOException) {
                    if (!activeEligible(active)) return Step.Done
                    val next = report.copy(
                        attempts = report.attempts + 1,
                        lastError = "screenshot: ${error.javaClass.simpleName}",
                    )
                    // I/O failures count up from the reset at posting. The first waits
                    // retryDelayS(1) = 30 s and the second 60 s, and the third drops the
                    // screenshot and carries on.
                    if (next.attempts < 3) {
                        if (!commitIfCurrent(active) { save(next) }) return Step.Done
                        return Step.Later(retryDelayS(next.attempts), schedule = true, behind = "offline")
                    }
                    // Out of upload attempts: drop the screenshot and keep the report.
                    report = next.copy(screenshotSent = true)
                    if (!commitIfCurrent(active) {
                            save(report)
                            deleteScreenshotForOwner(active.userId, report.id)
                        }
                    ) return Step.Done
                }
            } else {
                report = report.copy(screenshotSent = true)
                if (!commitIfCurrent(active) { save(report) }) return Step.Done
            }
        }
        val serverId = report.serverId
        // Polling runs only for rows accepted by the server but not yet given an issue number.
        if (report.issueNumber == null && serverId != null) {
            // Poll the server a few times until the report is settled.
            for (poll in 0 until 8) {
                // Up to 8 GETs with no wait before the first, so at most 7 × 2.5 s = 17.5 s of
                // delay. A failed poll is skipped and the next one tried.
                if (poll > 0) delay(2500L)
                val current: FeedbackReceipt
                try {
                    if (!admitNetwork(active)) return Step.Done
                    current = sender.getFor(serverId, active)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    if (!activeEligible(active)) return Step.Done
                    continue
                }
                if (!activeEligible(active)) return Step.Done
                if (current.settled) {
                    report = report.copy(
                        reference = current.reference ?: report.reference,
                        issueNumber = current.issueNumber,
                        issueUrl = current.issueUrl,
                    )
                    return finish(report, current.failed, active)
                }
            }
        }
        // A known issue number finishes the row without another request.
        if (report.issueNumber != null) return finish(report, queueFailed = false, active = active)
        // Unsettled rows are kept for up to 86_400_000 ms (24 h) after creation, or without limit
        // when retryUntilAccepted. Older ones are removed and their source claim is marked
        // completed.
        if (System.currentTimeMillis() - report.createdAtMs <= 86_400_000L || report.retryUntilAccepted) {
            if (!commitIfCurrent(active) { save(report) }) return Step.Done
        } else {
            if (!commitIfCurrent(active) { if (remove(report)) markSourceClaimCompleted(report.id, owner = active.userId) }) return Step.Done
        }
        publish(posted(report), expected = active)
        // Only retryUntilAccepted rows ask to be polled again in 60 s; other kept rows wait for
        // the next drain.
        return if (report.retryUntilAccepted) Step.Again(delayS = 60L) else Step.Done
    }


    // The row's files are removed and the source claim is marked completed, and Filed is published
    // with reason "filing_failed" when the server reported a failure. If removal fails nothing is
    // published and the row stays. The step is Done either way.
    private suspend fun finish(r: QueuedReport, queueFailed: Boolean, active: FeedbackOwner): Step {
        if (!commitIfCurrent(active) {
                if (remove(r)) {
                    markSourceClaimCompleted(r.id, active.userId)
                    publishRaw(
                        ReportOutcome(
                            r.id,
                            ReportOutcome.State.Filed,
                            r.issueNumber,
                            r.issueUrl,
                            r.reference,
                            if (queueFailed) "filing_failed" else null,
                            owner = r.owner,
                        )
                    )
                }
            }) return Step.Done
        return Step.Done
    }

    private suspend fun refused(r: QueuedReport, e: TikramApiException, active: FeedbackOwner): Step {
        return when {
            // 401 blocks the drain as "sign_in" and schedules nothing.
            e.status == 401 -> {
                publish(waiting(r, "sign_in", retryAfterS = null), active)
                // Nothing is retried until the user signs in again.
                Step.Later(0L, false, "sign_in")
            }

            e.status == 429 -> {
                // Honour the server's Retry-After, capped at ten minutes.
                val wait = (e.retryAfterS ?: 10 * 60).coerceIn(0, 600)
                failRetryable(
                    r = r,
                    error = e.code,
                    delayS = wait.toLong(),
                    waitingReason = "rate_limited",
                    errorState = "rate_limited",
                    publicRetryAfterS = wait,
                    active = active,
                )
            }

            // Server errors, 408 and status 0 retry with backoff alone.
            e.status >= 500 || e.status == 408 || e.status == 0 ->
                failRetryable(r, e.code, 0L, "retry", "retry", null, active)

            else -> {
                // Any other client error is final: drop the report and show the refusal.
                commitIfCurrent(active) {
                    // A rejected report is only announced once its files are gone.
                    if (remove(r)) {
                        markSourceClaimCompleted(r.id, active.userId)
                        publishRaw(
                            ReportOutcome(
                                r.id,
                                ReportOutcome.State.Rejected,
                                reason = e.code,
                                message = e.message,
                                owner = r.owner,
                            )
                        )
                    }
                }
                Step.Done
            }
        }
    }

    // Any I/O failure on the post is counted as "offline" with backoff alone.
    private suspend fun later(r: QueuedReport, t: IOException, active: FeedbackOwner): Step =
        failRetryable(r, t.javaClass.simpleName, 0L, "offline", "offline", null, active)

    /**
     * Retry attempts accumulate across calls; a change of app version
     * restarts the count at one.
     */
    private suspend fun failRetryable(
        r: QueuedReport,
        error: String,
        delayS: Long,
        waitingReason: String,
        errorState: String,
        publicRetryAfterS: Int? = null,
        active: FeedbackOwner,
    ): Step {
        val version = appVersion()
        // For example, 2 attempts under the current version become 3, and 3 attempts under an
        // older version become 1. Int.MAX_VALUE stays there instead of overflowing.
        val attempts = if (r.attemptVersion != version) {
            1
        } else {
            if (r.attempts == Int.MAX_VALUE) Int.MAX_VALUE else r.attempts + 1
        }
        val next = r.copy(
            attempts = attempts,
            attemptVersion = version,
            lastError = error,
        )
        // The requested delay acts as a floor. With 4 failures and Retry-After 45 the wait is
        // max(240, 45) = 240 s.
        val appliedDelay = retryDelayS(attempts, delayS)
        // For rate limiting the published retryAfterS is the applied wait, not the server's raw
        // value; other callers pass their own value.
        val retryAfter = if (errorState == "rate_limited") {
            appliedDelay.toInt()
        } else {
            publicRetryAfterS
        }
        val counted = commitIfCurrent(active) {
            // The Waiting outcome is published only if the updated row was saved.
            if (save(next)) publishRaw(waiting(r, waitingReason, retryAfter))
        }
        // If the identity changed, Done keeps the drain from scheduling a retry for a former
        // owner.
        if (!counted || !activeEligible(active)) return Step.Done
        return Step.Later(appliedDelay, true, errorState, retryAfter)
    }

    // Fire-and-forget form of retryNow.
    fun retry(id: String) {
        scope.launch { retryNow(id) }
    }

    /* Puts a report of the current owner back to pending and flushes the queue. */
    suspend fun retryNow(id: String) {
        // Only a row of the current, eligible owner that was not copied into a child is reset. It
        // becomes pending with zero attempts under the current version, whatever its status was.
        storageLock.withLock {
            val owner = identity() ?: return
            if (!activeEligible(owner)) return
            val report = pending().firstOrNull { it.id == id } ?: return
            if (report.owner != owner.userId || report.claimedAs != null || !activeEligible(owner)) {
                return
            }
            commitIfCurrent(owner) {
                save(
                    report.copy(
                        status = "pending",
                        attempts = 0,
                        attemptVersion = appVersion(),
                        lastError = null,
                    ),
                )
            }
        }
        // The drain runs after storageLock is released, since flushNow takes that lock itself.
        flushNow()
    }

    private fun waiting(
        report: QueuedReport,
        detail: String?,
        retryAfterS: Int? = null,
    ) = ReportOutcome(
        id = report.id,
        state = ReportOutcome.State.Waiting,
        reason = detail,
        retryAfterS = retryAfterS,
        owner = report.owner,
    )

    private fun posted(report: QueuedReport) = ReportOutcome(
        id = report.id,
        state = ReportOutcome.State.Posted,
        issueNumber = report.issueNumber,
        issueUrl = report.issueUrl,
        reference = report.reference,
        owner = report.owner,
    )

    // Equality of FeedbackOwner, so identity changes are caught as well as user changes if the
    // owner carries more than the user id.
    private fun isCurrent(owner: FeedbackOwner): Boolean = identity() == owner
    // Here the "pre-auth:" prefix is matched ignoring case.
    private fun isVerifiedOwnerId(owner: String?) = !owner.isNullOrBlank() &&
        !owner.startsWith("pre-auth:", ignoreCase = true)

    // Checked again after every suspension point because the identity can change while a request
    // is in flight.
    private fun activeEligible(owner: FeedbackOwner): Boolean =
        isCurrent(owner) && isVerifiedOwnerId(owner.userId) && erasureFence.isEligible(owner.userId)

    /* The verified owner of a report, falling back to its verified claim owner. */
    private fun reportFenceOwner(report: QueuedReport): String? =
        if (isVerifiedOwnerId(report.owner)) report.owner
        else if (isVerifiedOwnerId(report.claimOwner)) report.claimOwner
        else null

    /* Reports without a verified owner run the action without the erasure fence. */
    private fun withReportFence(report: QueuedReport, action: () -> Unit): Boolean {
        // Rows without any verified owner run the action directly and count as admitted.
        val ownerId = reportFenceOwner(report)
        if (ownerId == null) {
            action()
            return true
        }
        return erasureFence.commitIfEligible(ownerId, action)
    }

    /* A network attempt needs a session token, the current owner and admission at the erasure fence. */
    private fun admitNetwork(owner: FeedbackOwner): Boolean {
        // Needs both a token and a commit as the current owner. The empty action only tests that
        // the fence still admits this owner.
        if (session().accessToken == null || !activeEligible(owner)) {
            return false
        }
        var fenceActive = false
        val committed = commitIfCurrent(owner) {
            fenceActive = erasureFence.commitIfEligible(owner.userId) { Unit }
        }
        return committed && fenceActive
    }

    private fun scheduleIfEligible(owner: FeedbackOwner, delaySeconds: Long): Boolean {
        // The current-owner check is repeated after the fence so that a run is never scheduled for
        // an owner replaced in between.
        if (activeEligible(owner) && erasureFence.commitIfEligible(owner.userId) { Unit } && isCurrent(owner)) {
            scheduler(delaySeconds)
            return true
        }
        return false
    }

    // False with no identity or a pre-auth one.
    internal fun canScheduleRetry(): Boolean {
        val owner = identity()
        return owner != null && activeEligible(owner)
    }

    private suspend fun commit(owner: FeedbackOwner, action: () -> Unit): Boolean =
        storageLock.withLock { commitIfCurrent(owner, action) }

    /* Removes reports and orphaned screenshots older than 30 days. */
    private fun pruneExpired(nowMs: Long, protectedLegacyIds: Set<String> = emptySet()) {
        /* Reports of verified owners that are still pending or gave up are kept. */
        val protectedIds = pending()
            .filter { report ->
                report.owner != null && !report.owner.startsWith("pre-auth:") &&
                    report.status in setOf(
                    "pending",
                    "gave_up",
                )
            }
            .mapTo(mutableSetOf()) { it.id }
        // A row is expired when it was created more than 2_592_000_000 ms (30 × 86_400_000, so 30
        // days) ago and its time is not in the future. It must also not be protected and not
        // retryUntilAccepted. So posted rows of any owner and pending or gave_up pre-auth or
        // ownerless rows can expire.
        val expired = pending().filter { report ->
            report.id !in protectedLegacyIds && report.id !in protectedIds &&
                !report.retryUntilAccepted &&
                nowMs >= report.createdAtMs &&
                nowMs - report.createdAtMs > 2_592_000_000L &&
                report.status in setOf(
                "pending",
                "posted",
                "gave_up",
            )
        }
        expired.forEach {
            // The outcome is dropped only when all files of the row are gone.
            if (remove(it)) state.update { outcomes -> outcomes - it.id }
        }
        /* Screenshots without a report, temp or backup file are deleted after 30 days. */
        dir.listFiles()
            ?.filter { file -> file.isFile && file.name.endsWith(".jpg") }
            ?.filter { file ->
                val id = file.name.removeSuffix(".jpg")
                // A screenshot is kept while any of its id's row, temp or backup files exists, or
                // while its file time is in the future.
                !reportFile(id).exists() && !tempFile(id).exists() &&
                    !backupFile(id).exists() &&
                    nowMs >= file.lastModified() &&
                    nowMs - file.lastModified() > 2_592_000_000L
            }?.forEach { it.delete() }
    }

    /* Publishes an outcome only for its own owner while that owner is current and eligible. */
    private fun publish(outcome: ReportOutcome, expected: FeedbackOwner? = null): Boolean {
        // An explicit expected owner is used; otherwise the current identity must own the outcome.
        // Either way the owner must be verified, current and not erased, so outcomes for pre-auth
        // or ownerless reports are not published here.
        val owner = expected ?: identity().takeIf { it?.userId == outcome.owner } ?: return false
        if (owner.userId != outcome.owner) return false
        return activeEligible(owner) && commitIfCurrent(owner) { publishRaw(outcome) }
    }

    private fun publishRaw(outcome: ReportOutcome) {
        // publishRaw trusts its caller on identity; it only keeps an erased verified owner's
        // outcomes out of the map.
        val owner = outcome.owner
        if (!isVerifiedOwnerId(owner)) {
            state.update { it + (outcome.id to outcome) }
            return
        }
        erasureFence.commitIfEligible(owner!!) {
            state.update { it + (outcome.id to outcome) }
        }
    }

    /* Marks the report claimed as the given child by the given owner as completed. */
    private fun markSourceClaimCompleted(childId: String, owner: String?) {
        // No matching source means nothing to mark. A completed claim stops unownedForExplicitSend
        // and claimSubmittedBeforeSignIn from picking the source again.
        val parent = pending().firstOrNull { it.claimedAs == childId && it.claimOwner == owner }
            ?: return
        save(
            parent.copy(
                claimCompleted = true,
            ),
        )
    }

    // All three metadata fields and the file are needed. For a verified owner the file check runs
    // inside that owner's fence.
    private fun screenshotIn(report: QueuedReport, verifiedOwnerId: String?): FeedbackScreenshotIn? {
        val mime = report.screenshotMime ?: return null
        val bytes = report.screenshotBytes ?: return null
        val sha = report.screenshotSha256 ?: return null
        if (isVerifiedOwnerId(verifiedOwnerId)) {
            if (!screenshotExistsForOwner(verifiedOwnerId!!, report.id)) return null
        } else if (!screenshotFile(report.id).isFile) {
            return null
        }
        return FeedbackScreenshotIn(mime, bytes, sha)
    }

    @Synchronized
    private fun readScreenshotForOwner(ownerId: String, id: String): GuardedScreenshot {
        // admitted false means the fence refused; admitted true with null bytes means there is no
        // file.
        var bytes: ByteArray? = null
        val admitted = erasureFence.commitIfEligible(ownerId) {
            val target = screenshotFile(id)
            bytes = if (target.isFile) target.readBytes() else null
        }
        return GuardedScreenshot(admitted, bytes)
    }

    @Synchronized
    private fun writeScreenshotForOwner(ownerId: String, id: String, bytes: ByteArray): Boolean {
        var written = false
        val admitted = erasureFence.commitIfEligible(ownerId) {
            val target = screenshotFile(id)
            // createNewFile refuses to overwrite an existing screenshot. The length check makes a
            // short write count as not written.
            if (!target.exists() && target.createNewFile()) {
                try {
                    target.writeBytes(bytes)
                    written = target.isFile && target.length() == bytes.size.toLong()
                } catch (error: IOException) {
                    /* Drop the partly written file. */
                    target.delete()
                }
            }
        }
        return admitted && written
    }

    @Synchronized
    private fun deleteScreenshotForOwner(ownerId: String, id: String): Boolean {
        var removed = false
        val admitted = erasureFence.commitIfEligible(ownerId) {
            val target = screenshotFile(id)
            // A file that was already absent counts as removed.
            removed = (!target.exists() || target.delete()) && !target.exists()
        }
        return admitted && removed
    }

    @Synchronized
    private fun screenshotExistsForOwner(ownerId: String, id: String): Boolean {
        var exists = false
        // False when the fence refuses, even if the file exists.
        val admitted = erasureFence.commitIfEligible(ownerId) { exists = screenshotFile(id).isFile }
        return admitted && exists
    }

    // The id goes straight into the file name; ownedSiblingGroupIsSafe checks it before save and
    // remove touch these files.
    private fun reportFile(id: String) = File(dir, "$id.json")
    private fun tempFile(id: String) = File(dir, "$id.json.tmp")
    private fun backupFile(id: String) = File(dir, "$id.json.bak")
    private fun screenshotFile(id: String) = File(dir, "$id.jpg")

    @Synchronized
    private fun write(report: QueuedReport, screenshot: ByteArray?) {
        var failure: IOException? = null
        // A fence refusal becomes an IOException. An I/O failure inside the fenced action is
        // carried out of it and rethrown after the fence returns.
        if (!withReportFence(report) {
                try {
                    writeLocal(report, screenshot)
                } catch (error: IOException) {
                    failure = error
                }
            }) {
            throw IOException("Owner erasure prevented report persistence")
        }
        failure?.let { throw it }
    }

    private fun writeLocal(report: QueuedReport, screenshot: ByteArray?) {
        dir.mkdirs()
        // Writes here are create-only: any existing file for the id, including a screenshot,
        // refuses the report.
        if (reportFile(report.id).exists() || tempFile(report.id).exists() ||
            backupFile(report.id).exists() || screenshotFile(report.id).exists()
        ) {
            throw IOException("Report id is already committed")
        }
        try {
            // The screenshot is written before the row, so a committed row never refers to a
            // screenshot that was not written.
            screenshot?.let { screenshotFile(report.id).writeBytes(it) }
            if (!saveLocal(report)) {
                throw IOException("Report could not be saved")
            }
        } catch (error: IOException) {
            // Keep the screenshot only if a committed report still refers to it.
            if (!reportFile(report.id).isFile) screenshotFile(report.id).delete()
            val temporary = tempFile(report.id)
            if (temporary.isFile) temporary.delete()
            throw error
        }
    }

    @Synchronized
    private fun save(report: QueuedReport): Boolean {
        // False when the fence refuses or the local save fails; save never throws.
        var saved = false
        val admitted = withReportFence(report) { saved = saveLocal(report) }
        return admitted && saved
    }

    private fun saveLocal(report: QueuedReport): Boolean {
        // A save is refused when the id is unsafe or an existing copy belongs to another owner or
        // claim.
        if (!ownedSiblingGroupIsSafe(report, requireExisting = false)) return false
        val destination = reportFile(report.id)
        val temporary = tempFile(report.id)
        val backup = backupFile(report.id)
        val encodedReport = JSON.encodeToString(QueuedReport.serializer(), report)
        try {
            dir.mkdirs()
            temporary.writeText(encodedReport)
            // The temp file is renamed onto the row; Java's File.renameTo may fail, for example
            // when the target exists on some platforms.
            if (!temporary.renameTo(destination)) {
                // Rename failed: write in place, keeping a backup to restore if verification fails.
                if (destination.isFile) destination.copyTo(backup, overwrite = true)
                try {
                    destination.writeText(encodedReport)
                    // The in-place write is checked by decoding it and comparing it with the data
                    // class. On mismatch or I/O failure the backup is copied back and the error is
                    // rethrown, so the save returns false.
                    if (runCatching { JSON.decodeFromString(QueuedReport.serializer(), destination.readText()) }.getOrNull() != report) {
                        throw IOException("Report update could not be verified")
                    }
                } catch (error: IOException) {
                    if (backup.isFile) runCatching { backup.copyTo(destination, overwrite = true) }
                    throw error
                }
            }
            val persisted = destination
            // The temp and backup copies are deleted only after the row decodes equal to the
            // report. They stay if the check fails, and pendingRaw can still read them.
            if (runCatching { JSON.decodeFromString(QueuedReport.serializer(), persisted.readText()) }.getOrNull() != report) return false
            temporary.delete()
            backup.delete()
            return true
        } catch (error: IOException) {
            runCatching { Log.w("FeedbackOutbox", "report ${report.id} could not be saved", error) }
            return false
        }
    }

    @Synchronized
    private fun remove(report: QueuedReport): Boolean {
        var removed = false
        val admitted = withReportFence(report) {
            if (!ownedSiblingGroupIsSafe(report, requireExisting = true)) return@withReportFence
            reportFile(report.id).delete()
            screenshotFile(report.id).delete()
            tempFile(report.id).delete()
            backupFile(report.id).delete()
            // Success means none of the four files exists afterwards, including ones that were
            // already absent.
            removed = listOf(reportFile(report.id), screenshotFile(report.id), tempFile(report.id), backupFile(report.id)).none(File::exists)
        }
        return admitted && removed
    }

    private fun ownedSiblingGroupIsSafe(report: QueuedReport, requireExisting: Boolean): Boolean {
        // The directory's canonical and absolute paths must agree, and each existing copy must be
        // a regular file directly in it. Every copy must decode with the same id and owner. For
        // pre-auth or ownerless owners a set claimOwner or claimedAs must match too. For example,
        // a stored copy with claimedAs "c1" refuses a save whose claimedAs is null.
        if (!safeReportId(report.id)) return false
        val absolute = runCatching { dir.absoluteFile }.getOrNull() ?: return false
        val root = runCatching { dir.canonicalFile }.getOrNull() ?: return false
        if (root != absolute || !dir.isDirectory) return false
        val siblings = listOf(reportFile(report.id), tempFile(report.id), backupFile(report.id)).filter(File::exists)
        if (requireExisting && siblings.isEmpty()) return false
        val screenshot = screenshotFile(report.id)
        if (screenshot.exists() && !safeChild(screenshot, root)) return false
        // Every stored copy must belong to the same owner; pre-auth and ownerless reports must also match the claim.
        return siblings.all { file ->
            safeChild(file, root) && runCatching { JSON.decodeFromString(QueuedReport.serializer(), file.readText()) }.getOrNull()?.let {
                it.id == report.id && it.owner == report.owner &&
                    (report.owner != null && !report.owner.startsWith("pre-auth:") ||
                        (it.claimOwner == null || it.claimOwner == report.claimOwner) &&
                        (it.claimedAs == null || it.claimedAs == report.claimedAs))
            } == true
        }
    }

    @Synchronized
    private fun eraseOwnerFiles(ownerId: String): Boolean {
        // Returns whether every file of this owner is known to be gone; false means something was
        // skipped or could not be deleted.
        val absolute = runCatching { dir.absoluteFile }.getOrNull() ?: return false
        val root = runCatching { dir.canonicalFile }.getOrNull() ?: return false
        if (root != absolute) {
            return false
        }
        // With no directory there is nothing to erase, and only the outcomes are cleared.
        if (!dir.exists()) {
            state.value = state.value.filterValues { it.owner != ownerId }
            return true
        }
        if (!dir.isDirectory) {
            return false
        }
        val entries = dir.listFiles() ?: return false
        val candidates = entries.filter {
            it.name.endsWith(".json") || it.name.endsWith(".json.tmp") || it.name.endsWith(".json.bak")
        }
        var complete = true
        val validRows = mutableMapOf<String, MutableList<Pair<File, QueuedReport>>>()
        val attemptedIds = mutableSetOf<String>()
        for (file in candidates) {
            val id = when {
                file.name.endsWith(".json.tmp") -> file.name.removeSuffix(".json.tmp")
                file.name.endsWith(".json.bak") -> file.name.removeSuffix(".json.bak")
                else -> file.name.removeSuffix(".json")
            }
            // Files with an unsafe id or path, or whose copy does not decode with its own id, are
            // left alone. The erase is then marked incomplete, and any other copy of the same id
            // is skipped as well.
            if (!safeReportId(id) || !safeChild(file, root)) {
                complete = false
                attemptedIds.add(id)
                continue
            }
            val report = runCatching { JSON.decodeFromString(QueuedReport.serializer(), file.readText()) }.getOrNull()
            if (report == null || report.id != id) {
                complete = false
                attemptedIds.add(id)
                continue
            }
            validRows.getOrPut(id) { mutableListOf() }.add(file to report)
        }
        for ((id, files) in validRows) {
            if (id in attemptedIds) continue
            val reports = files.map { it.second }
            // Ids whose copies name other owners than this one as well are not touched, since
            // deleting them would remove another owner's data.
            if (reports.none { it.owner == ownerId }) continue
            if (reports.any { it.owner != ownerId }) {
                complete = false
                continue
            }
            val screenshot = screenshotFile(id)
            if (screenshot.exists() && !safeChild(screenshot, root)) {
                complete = false
                continue
            }
            // All copies are deleted before the screenshot, and the existence check afterwards
            // catches deletes that reported success but left the file behind.
            if (files.any { (file, _) -> !file.delete() }) {
                complete = false
            }
            if (screenshot.exists() && !screenshot.delete()) {
                complete = false
            }
            if (files.any { (file, _) -> file.exists() } || screenshot.exists()) {
                complete = false
            }
        }
        // Screenshots without any readable report record cannot be attributed to an owner.
        val indexedIds = validRows.keys
        // Unattributable screenshots are not deleted; they only make the result incomplete.
        entries.filter { it.name.endsWith(".jpg") }.forEach { screenshot ->
            if (screenshot.name.removeSuffix(".jpg") !in indexedIds) {
                complete = false
            }
        }
        // This owner's outcomes are cleared even when the erase is incomplete.
        state.value = state.value.filterValues { it.owner != ownerId }
        return complete
    }


    /** A report id is safe as a file name: not blank, no surrounding whitespace,
     *  not `.` or `..`, and free of path separators and control characters. */
    private fun safeReportId(id: String): Boolean =
        id.isNotBlank() && id == id.trim() && id !in setOf(".", "..") &&
            id.none { it == '/' || it == '\\' || it.isISOControl() }

    /** True only for a regular file reached without links whose parent is [root];
     *  any I/O failure counts as unsafe. */
    private fun safeChild(file: File, root: File): Boolean =
        runCatching {
            file.isFile &&
                file.canonicalFile == file.absoluteFile &&
                file.canonicalFile.parentFile == root
        }.getOrDefault(false)

    companion object {
        /** The queue's rows on disk; a row written by a newer build may carry keys this one skips. */
        private val JSON = Json { ignoreUnknownKeys = true }

        // Ceiling in seconds for both the backoff and the WorkManager initial delay.
        private const val MAX_RETRY_S = 600L

        @Volatile
        private var instance: FeedbackOutbox? = null

        /** The one per-process outbox. */
        fun get(context: Context): FeedbackOutbox =
            instance ?: synchronized(this) {
                // Double-checked locking on the volatile field. applicationContext keeps the
                // singleton from holding an Activity.
                instance ?: forApp(context.applicationContext).also { instance = it }
            }

        private fun forApp(app: Context): FeedbackOutbox {
            // senderFactory is called on every drain, so the sender follows the backend's type.
            // The fake sender is created once so that mineFor lists what was posted in this
            // process.
            val session = ProcessSession.get(app)
            val backend = TikramData.backend(app, session)
            val live = backend as? LiveTikramBackend
            // One fake sender for the process, so what was posted is there to list.
            val fake = (backend as? FakeTikramBackend)?.let { FakeFeedbackSender() }
            return FeedbackOutbox(
                dir = File(app.filesDir, "feedback"),
                scheduler = { delayS -> schedule(app, delayS) },
                senderFactory = {
                    when (backend) {
                        is LiveTikramBackend -> LiveFeedbackSender(backend.client)
                        is FakeTikramBackend -> fake
                        else -> null
                    }
                },
                session = { session },
                identity = {
                    backend.session.state.value.let { state ->
                        state.verifiedUserId?.let { FeedbackOwner(it, state.authGeneration) }
                            ?: backend.session.preAuthFeedbackOwner()?.let {
                                (serial, generation) -> FeedbackOwner(serial, generation)
                            }
                    }
                },
                commitIfCurrent = { owner, write ->
                    live?.commitFeedbackIfCurrent(owner.userId, owner.generation, write)
                        ?: run {
                            // Without a live backend, write only while the same user
                            // and auth generation are still current.
                            val current = backend.session.state.value
                            val ok = current.verifiedUserId == owner.userId &&
                                current.authGeneration == owner.generation
                            if (ok) write()
                            ok
                        }
                },
                maxAutoRestartSecs = { 600 },
                erasureFence = om.tikram.app.media.OwnerErasureFence(
                    File(app.filesDir, "owner-erasure"),
                ),
            )
        }

        private fun defaultSender(app: Context): FeedbackSender? =
            TikramData.backend(app, ProcessSession.get(app)).let {
                when (it) {
                    is LiveTikramBackend -> LiveFeedbackSender(it.client)
                    is FakeTikramBackend -> FakeFeedbackSender()
                    else -> null
                }
            }

        /** The worker's wait after `failures` consecutive failed sends, in seconds:
         *  30 doubling up to 600, never below [requestedDelayS], capped at 600. */
        fun retryDelayS(failures: Int, requestedDelayS: Long = 0L): Long {
            // At most five doublings.
            val doublings = (failures.coerceAtLeast(1) - 1).coerceAtMost(5)
            // For example, failures 1 → 30 s, 3 → 120 s, and 6 → 30, 60, 120, 240, 480, then 600
            // s. Zero or negative failures count as 1, and a requested 900 s is capped at 600.
            var delay = 30L
            repeat(doublings) { delay = (delay * 2).coerceAtMost(MAX_RETRY_S) }
            return maxOf(delay, requestedDelayS.coerceAtLeast(0L)).coerceAtMost(MAX_RETRY_S)
        }

        internal fun schedule(app: Context, delayS: Long) {
            // The initial delay is clamped to 0..600 s, so -5 becomes 0 and 900 becomes 600.
            val request = OneTimeWorkRequest.Builder(FeedbackWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        // Network-only: a report waits for connectivity.
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setInitialDelay(delayS.coerceIn(0L, MAX_RETRY_S), TimeUnit.SECONDS)
                .addTag("tikram-feedback-send")
                .build()
            // One shared queue: a zero wait keeps an already queued run (KEEP),
            // a future wait replaces it (REPLACE).
            val policy = if (delayS > 0) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
            // A scheduling failure is logged and survivable: the reports are already
            // on disk and stay there until the next start.
            runCatching {
                // All scheduling goes through one unique work name, so at most one send run is
                // queued at a time.
                WorkManager.getInstance(app).enqueueUniqueWork("tikram-feedback-send", policy, request)
            }.onFailure { failure ->
                Log.w(
                    TAG,
                    "feedback retry not scheduled; the reports stay on disk until the next start",
                    failure,
                )
            }
        }

        private const val TAG = "FeedbackOutbox"
    }

    /** One attached screenshot. */
    private data class GuardedScreenshot(
        val admitted: Boolean,
        val bytes: ByteArray?,
    )

    // The result of one attempt; flushNow turns it into whether to continue the drain and how long
    // to wait before the next run.
    private sealed class Step {
        /**
         * The row was not finished: the drain continues with the next row and schedules a retry
         * after delayS.
         */
        data class Again(val delayS: Long) : Step()

        /**
         * Nothing more to do or schedule for this row in this run; the drain moves on.
         */
        object Done : Step()

        /** [behind]/[behindRetryAfterS] name the blocker the report waits behind. */
        data class Later(
            val delayS: Long,
            val schedule: Boolean,
            val behind: String,
            val behindRetryAfterS: Int? = null,
        ) : Step()
    }
}

/** With no identity source given, nobody is signed in. */
private fun defaultIdentity(): FeedbackOwner? = null
