package om.tikram.app.feature.feedback

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import om.tikram.app.data.session.SessionStore
import om.tikram.app.media.OwnerErasureFence

class FeedbackOutbox(
    context: Context,
    private val scheduler: (Long) -> Unit,
    private val identity: () -> FeedbackOwner?,
    /* Executes the action only while the given owner is still current. */
    private val commitIfCurrent: (FeedbackOwner, () -> Unit) -> Boolean,
    private val appVersion: () -> Int,
    private val erasureFence: OwnerErasureFence,
) {
    /**
     * Kept under noBackupFilesDir, so queued reports and screenshots stay out of device backups.
     */
    private val dir = File(context.noBackupFilesDir, "feedback").apply { mkdirs() }
    @Volatile
    private var session: () -> SessionStore =
        { SessionStore(context, lockWhenInactive = true) }
    /**
     * Mutex is not reentrant, so commit() must never be called while this lock is held.
     */
    private val storageLock = Mutex()

    private val state = MutableStateFlow<Map<String, ReportOutcome>>(emptyMap())

    /* Puts a report of the current owner back to pending and flushes the queue. */
    suspend fun retryNow(id: String) {
        storageLock.withLock {
            val owner = identity() ?: return
            if (!activeEligible(owner)) return
            val report = pending().firstOrNull { it.id == id } ?: return
            // The claimedAs check skips reports already claimed into another report; eligibility
            // is checked again because identity may change after the first check.
            if (report.owner != owner.userId || report.claimedAs != null || !activeEligible(owner)) {
                return
            }
            commitIfCurrent(owner) {
                save(
                    report.copy(
                        status = "pending",
                        attempts = 0,
                        appVersion = appVersion(),
                        lastError = null,
                    ),
                )
            }
        }
        // Early returns inside withLock leave retryNow, so this runs only when the save was
        // attempted, even if commitIfCurrent refused it.
        flushNow()
    }

    private fun waiting(
        report: QueuedReport,
        detail: String?,
        retryAfterS: Int? = null,
    ) = ReportOutcome(
        id = report.id,
        state = ReportOutcome.State.Waiting,
        failureDetail = detail,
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

    private fun isCurrent(owner: FeedbackOwner): Boolean = identity() == owner
    private fun isVerifiedOwnerId(owner: String?) = !owner.isNullOrBlank() &&
        !owner.startsWith("pre-auth:", ignoreCase = true)

    private fun activeEligible(owner: FeedbackOwner): Boolean =
        isCurrent(owner) && isVerifiedOwnerId(owner.userId) && erasureFence.isEligible(owner.userId)

    /* The verified owner of a report, falling back to its verified claim owner. */
    private fun reportFenceOwner(report: QueuedReport): String? =
        if (isVerifiedOwnerId(report.owner)) report.owner
        else if (isVerifiedOwnerId(report.claimOwner)) report.claimOwner
        else null

    /* Reports without a verified owner run the action without the erasure fence. */
    private fun withReportFence(report: QueuedReport, action: () -> Unit): Boolean {
        val ownerId = reportFenceOwner(report)
        // Reports with no verified owner or claim owner are never gated by the erasure fence.
        if (ownerId == null) {
            action()
            return true
        }
        return erasureFence.commitIfEligible(ownerId, action)
    }

    /* A network attempt needs a session token, the current owner and admission at the erasure fence. */
    private fun admitNetwork(owner: FeedbackOwner): Boolean {
        if (session().accessToken == null || !activeEligible(owner)) {
            return false
        }
        var fenceActive = false
        val committed = commitIfCurrent(owner) {
            // The empty action only probes admission; fenceActive stays false when commitIfCurrent
            // skips the block.
            fenceActive = erasureFence.commitIfEligible(owner.userId) { Unit }
        }
        return committed && fenceActive
    }

    private fun scheduleIfEligible(owner: FeedbackOwner, delaySeconds: Long): Boolean {
        // The owner is checked again after the fence probe because identity can change in between.
        if (activeEligible(owner) && erasureFence.commitIfEligible(owner.userId) { Unit } && isCurrent(owner)) {
            scheduler(delaySeconds)
            return true
        }
        return false
    }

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
        // 2_592_000_000 ms is 30 days (30 × 86,400,000). Timestamps later than nowMs never count
        // as expired.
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
            // The state entry is dropped only when the file was actually removed.
            if (remove(it)) state.value = state.value - it.id
        }
        /* Screenshots without a report, temp or backup file are deleted after 30 days. */
        dir.listFiles()
            ?.filter { file -> file.isFile && file.name.endsWith(".jpg") }
            ?.filter { file ->
                val id = file.name.removeSuffix(".jpg")
                // A screenshot is kept while its report, temp or backup file exists.
                !reportFile(id).exists() && !tempFile(id).exists() &&
                    !backupFile(id).exists() &&
                    nowMs >= file.lastModified() &&
                    nowMs - file.lastModified() > 2_592_000_000L
            }?.forEach { it.delete() }
    }

    /* Publishes an outcome only for its own owner while that owner is current and eligible. */
    private fun publish(outcome: ReportOutcome, expected: FeedbackOwner? = null): Boolean {
        // Without an expected owner, the current identity is used only if it matches the outcome's
        // owner.
        val owner = expected ?: identity().takeIf { it?.userId == outcome.owner } ?: return false
        if (owner.userId != outcome.owner) return false
        return activeEligible(owner) && commitIfCurrent(owner) { publishRaw(outcome) }
    }

    private fun publishRaw(outcome: ReportOutcome) {
        val owner = outcome.owner
        if (!isVerifiedOwnerId(owner)) {
            state.value = state.value + (outcome.id to outcome)
            return
        }
        // If the fence refuses, the outcome is silently dropped.
        erasureFence.commitIfEligible(owner!!) {
            state.value = state.value + (outcome.id to outcome)
        }
    }

    /* Marks the report claimed as the given child by the given owner as completed. */
    private fun markSourceClaimCompleted(childId: String, owner: String?) {
        // A null owner matches only reports whose claimOwner is also null.
        val parent = pending().firstOrNull { it.claimedAs == childId && it.claimOwner == owner }
            ?: return
        save(
            parent.copy(
                claimCompleted = true,
            ),
        )
    }

    private fun screenshotIn(report: QueuedReport, verifiedOwnerId: String?): FeedbackScreenshotIn? {
        val mime = report.screenshotMime ?: return null
        val bytes = report.screenshotBytes ?: return null
        val sha = report.screenshotSha256 ?: return null
        // Verified owners read existence through the erasure fence. Unverified ones check the file
        // directly.
        if (isVerifiedOwnerId(verifiedOwnerId)) {
            if (!screenshotExistsForOwner(verifiedOwnerId!!, report.id)) return null
        } else if (!screenshotFile(report.id).isFile) {
            return null
        }
        return FeedbackScreenshotIn(mime, bytes, sha)
    }

    @Synchronized
    private fun readScreenshotForOwner(ownerId: String, id: String): GuardedScreenshot {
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
            // createNewFile fails if the file already exists, so an existing screenshot is never
            // overwritten and written stays false.
            if (!target.exists() && target.createNewFile()) {
                try {
                    target.writeBytes(bytes)
                    // Counts as written only when the file length equals the byte count.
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
            // An already missing file counts as removed.
            removed = (!target.exists() || target.delete()) && !target.exists()
        }
        return admitted && removed
    }

    @Synchronized
    private fun screenshotExistsForOwner(ownerId: String, id: String): Boolean {
        var exists = false
        val admitted = erasureFence.commitIfEligible(ownerId) { exists = screenshotFile(id).isFile }
        return admitted && exists
    }

    private fun reportFile(id: String) = File(dir, "$id.json")
    private fun tempFile(id: String) = File(dir, "$id.json.tmp")
    private fun backupFile(id: String) = File(dir, "$id.json.bak")
    private fun screenshotFile(id: String) = File(dir, "$id.jpg")
}
