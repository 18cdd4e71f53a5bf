package om.tikram.app.feature.feedback

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Members declared elsewhere in this class that are used here:
//   fun pending(): List<QueuedReport>
//   suspend fun claimUnsent(sourceId: String, active: FeedbackOwner): QueuedReport?
//   private fun activeEligible(owner: FeedbackOwner): Boolean
//   private fun writeScreenshotForOwner(ownerId: String, id: String, bytes: ByteArray): Boolean
//   private fun deleteScreenshotForOwner(ownerId: String, id: String): Boolean
//   private fun save(report: QueuedReport): Boolean
class FeedbackOutbox {
    private val storageLock = Mutex()

    private fun copyScreenshotAndSave(
        screenshot: ByteArray?,
        active: FeedbackOwner,
        childId: String,
        savedChild: Ref.BooleanRef,
        child: QueuedReport,
    ) {
        // With no screenshot, nothing needs writing, so the row is saved directly.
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
        // An active owner that is itself pre-auth never claims anything.
        if (active.userId.startsWith("pre-auth:") || !activeEligible(active)) return 0
        val ids = storageLock.withLock {
            // Eligibility is checked again once the lock is held.
            if (!activeEligible(active)) emptyList()
            else {
                // A single snapshot of the pending reports decides which ids are claimed; a report
                // already claimed as a copy owned by the active user is skipped.
                val all = pending()
                // A report whose claimedAs points to a copy that is missing or owned by someone
                // else is still claimable.
                all.filter { it.autoSendAfterSignIn && it.status == "pending" &&
                    it.owner?.startsWith("pre-auth:") == true && !it.claimCompleted && (it.claimedAs == null || all.none { dependent -> dependent.id == it.claimedAs && dependent.owner == active.userId })
                }.map { it.id } }
        }
        var claimed = 0
        // The ids were collected under the lock but each claim runs after it is released, so
        // eligibility is checked again before every claim. The loop stops at the first failure,
        // and only non-null results are counted.
        for (id in ids) { if (!activeEligible(active)) break; if (claimUnsent(id, active) != null) claimed += 1 }
        return claimed
    }

}
