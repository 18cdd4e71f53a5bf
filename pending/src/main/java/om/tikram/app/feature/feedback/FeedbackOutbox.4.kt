package om.tikram.app.feature.feedback

import android.util.Log
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import om.tikram.app.data.repo.newId
import om.tikram.app.media.OwnerErasureFence

class FeedbackOutbox(
    private val identity: () -> FeedbackOwner?,
    private val commitIfCurrent: (FeedbackOwner, () -> Unit) -> Boolean,
    private val appVersion: () -> Int,
    private val erasureFence: OwnerErasureFence,
    private val dir: File,
    @Volatile private var senderFactory: () -> FeedbackSender?,
) {
    /**
     * Serializes claims so that two concurrent claims of one source cannot both pass the claimedAs
     * check and create separate children.
     */
    private val storageLock = Mutex()

    // Re-arms the active owner's unclaimed legacy rows to retry until accepted and returns their ids.
    private fun promoteLegacyPendingRows(active: FeedbackOwner): Set<String> {
        val eligible = pending().filter { report ->
            report.owner == active.userId &&
                report.claimedAs == null &&
                !report.retryUntilAccepted &&
                report.status in setOf("pending", "gave_up")
        }
        if (eligible.isEmpty()) return emptySet()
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
                // Rows that gave up restart with zero attempts under the current app version, so
                // earlier failures do not count against the new retry budget.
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
        // Returns every id that was eligible before the commit, even if the commit was refused or
        // a row was skipped on re-read.
        return protectedIds
    }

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
                            // A copy counts only if it still has the same id and fence owner;
                            // otherwise the row is dropped from the listing.
                            it.id == discovered.id && reportFenceOwner(it) == ownerId
                        }
                    }
                }
            }
            if (admitted) current else null
        }.sortedBy { it.createdAt }

    @Synchronized
    private fun pendingRaw(): List<QueuedReport> {
        val files = dir.listFiles { file ->
            file.isFile && (
                file.name.endsWith(".json") ||
                    file.name.endsWith(".json.tmp") ||
                    file.name.endsWith(".json.bak")
                )
        } ?: return emptyList()
        // One id can appear as up to three files (.json, .tmp, .bak), so the set collapses them
        // into a single entry.
        val ids = files.mapNotNull { file ->
            when {
                file.name.endsWith(".json.tmp") -> file.name.removeSuffix(".json.tmp")
                file.name.endsWith(".json.bak") -> file.name.removeSuffix(".json.bak")
                else -> file.name.removeSuffix(".json")
            }
        }.toSet()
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
            // Unreadable records are logged but never deleted. runCatching keeps a logging failure
            // from breaking the listing.
            if (report == null) {
                runCatching {
                    Log.w("FeedbackOutbox", "unreadable feedback record retained for recovery: $id")
                }
            }
            report
        }.sortedBy { it.createdAt }
    }

    /**
     * Identities with the pre-auth: prefix are never treated as verified owners.
     */
    fun verifiedOwner(): FeedbackOwner? =
        identity()?.takeUnless { it.userId.startsWith("pre-auth:") }

    fun heldFor(owner: FeedbackOwner): List<QueuedReport> =
        pending().filter { report ->
            report.owner == owner.userId && report.serverId == null && report.claimedAs == null
        }

    suspend fun mineFor(owner: FeedbackOwner): List<MyReport>? = senderFactory()?.mineFor(owner)

    fun unownedForExplicitSend(owner: String, excludedId: String? = null): QueuedReport? {
        val reports = pending()
        // A claimed source stays offerable to its claim owner only while no child row with the
        // claimedAs id exists for that owner, meaning the claim stopped before the child was
        // written.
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
            // Reusing an existing claimedAs lets a claim retried after an interruption write the
            // same child id instead of minting a second child.
            val recordId = legacy.claimedAs ?: newId()
            if (legacy.claimedAs == null) {
                // Mark the source with its future child id before the child is written.
                val admitted = legacy.copy(
                    claimedAs = recordId,
                    claimOwner = active.userId,
                )
                var committed = false
                // A false result means the active identity is no longer current; a false committed
                // means the save itself failed. Either way the source stays unmarked.
                if (!commitIfCurrent(active) { committed = save(admitted) }) return null
                if (!committed) return null
            }
            if (!activeEligible(active)) return null
            // A child that already exists from an earlier partial claim is returned as is, but
            // only if it belongs to the active owner.
            pending().firstOrNull { it.id == recordId }?.let { existing ->
                return existing.takeIf { it.owner == active.userId && activeEligible(active) }
            }
            val guarded = readScreenshotForOwner(active.userId, sourceId)
            if (!guarded.admitted) return null
            val screenshot = guarded.bytes
            val child = legacy.copy(
                id = recordId,
                createdAt = System.currentTimeMillis(),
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
                saved = saveClaimedChild(screenshot, active, recordId, child)
            }
            // Eligibility is checked again after the write, so an owner who became ineligible
            // during the save gets null even though the child is on disk.
            if (!committed || !saved || !activeEligible(active)) return null
            return child
        }
    }
}
