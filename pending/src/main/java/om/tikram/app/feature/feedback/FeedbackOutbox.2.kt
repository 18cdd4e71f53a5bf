package om.tikram.app.feature.feedback

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import om.tikram.app.media.OwnerErasureFence

internal class FeedbackOutbox(
    private val erasureFence: OwnerErasureFence,
    private val scope: CoroutineScope,
    private val storageLock: Mutex,
) {

    /** True when a file for this report is stored and, for an owned report, its owner is still eligible. */
    @Synchronized
    fun hasStored(id: String): Boolean {
        // The first of these that decodes with a matching id is used.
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
        val ownerId = reportFenceOwner(report) ?: return true
        var present = false
        val eligible =
            erasureFence.commitIfEligible(ownerId) {
                // Rechecked inside the fence commit, so files removed in the meantime give false
                // even for an eligible owner.
                present = listOf(reportFile(id), tempFile(id), backupFile(id)).any(File::isFile)
            }
        return eligible && present
    }

    /** Erases all of a verified owner's queued reports. */
    suspend fun eraseOwner(verifiedOwnerId: String): Boolean {
        // The owner is marked erased before its files are deleted.
        if (!isVerifiedOwnerId(verifiedOwnerId) || !erasureFence.markErased(verifiedOwnerId)) {
            return false
        }
        return storageLock.withLock {
            eraseOwnerFiles(verifiedOwnerId)
        }
    }

    fun flush() {
        scope.launch {
            flushNow()
        }
    }

}
