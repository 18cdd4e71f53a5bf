package om.tikram.app.feature.feedback

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.CmfCodec
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.session.Hex
import om.tikram.app.data.session.SessionStore

class FeedbackOutbox(
    private val appVersion: () -> Int,
    @Volatile private var session: () -> SessionStore,
) {

    private suspend fun attempt(
        start: QueuedReport,
        sender: FeedbackSender,
        active: FeedbackOwner,
    ): Step {
        // Reports owned by another user, or already claimed, are left untouched.
        if (
            !activeEligible(active) ||
            start.owner != active.userId ||
            start.claimedAs != null
        ) return Step.Done
        val version = appVersion()
        var report = start
        when {
            // Reports that gave up are revived with a fresh attempt count and retryUntilAccepted
            // set, so they keep retrying every 60 seconds instead of expiring after a day.
            start.status == "gave_up" -> {
                report = start.copy(
                    status = "pending",
                    attempts = 0,
                    attemptVersion = version,
                    lastError = null,
                    retryUntilAccepted = true,
                )
                if (!commit(active) { save(report) }) return Step.Done
            }

            // A new app version gets a fresh attempt budget, but only when earlier attempts were
            // made.
            start.status == "pending" && start.attemptVersion != version && start.attempts > 0 -> {
                report = start.copy(attempts = 0, attemptVersion = version, lastError = null)
                if (!commit(active) { save(report) }) return Step.Done
            }
        }
        if (report.status == "pending") {
            // Without a token there is no point posting, so wait for sign-in instead of burning
            // attempts.
            if (!activeEligible(active) || session().accessToken == null) {
                publish(waiting(report, status = "sign_in"), expected = active)
                return Step.Later(retryS = 0L, online = false, status = "sign_in")
            }
            val body =
                FeedbackIn(
                    offlineId = report.id,
                    message = report.text,
                    screen = report.screen,
                    diagnostics = report.metaHex?.let { hex -> runCatching { CmfCodec.decode(Hex.decode(hex)) as? CmfObject }
                        .getOrNull() },
                    screenshot = screenshotIn(report, active.userId),
                )
            val receipt: FeedbackReceipt
            try {
                if (!admitNetwork(active)) return Step.Done
                receipt = sender.postFor(body, owner = active)
            } catch (error: TikramApiException) {
                if (!activeEligible(active)) return Step.Done
                return refused(report, error, active)
            } catch (error: IOException) {
                if (!activeEligible(active)) return Step.Done
                return later(report, error, active)
            }
            // The owner may have changed during the network call, so results are not saved for a
            // different user.
            if (!activeEligible(active)) return Step.Done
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
            if (!commit(active) { save(report) }) return Step.Done
            if (!publish(posted(report), expected = active)) return Step.Done
            // A receipt that is already settled skips the screenshot upload and polling below.
            if (receipt.settled) return finish(report, receipt.failed, active)
        }
        if (!report.screenshotSent) {
            val upload = report.uploadUrl
            val shot = readScreenshotForOwner(active.userId, report.id)
            // If the screenshot read is not admitted, stop without saving anything.
            if (!shot.admitted) return Step.Done
            val bytes = shot.bytes
            if (upload != null && bytes != null) {
                try {
                    if (!admitNetwork(active)) return Step.Done
                    sender.putScreenshotFor(upload, bytes, report.screenshotMime ?: "image/jpeg", active)
                    if (!activeEligible(active)) return Step.Done
                    report = report.copy(screenshotSent = true)
                    if (!commit(active) {
                            save(report)
                            deleteScreenshotForOwner(active.userId, report.id)
                        }
                    ) return Step.Done
                } catch (error: TikramApiException) {
                    if (!activeEligible(active)) return Step.Done
                    // A server refusal drops the screenshot for good but keeps the report.
                    report = report.copy(screenshotSent = true, lastError = "screenshot: ${error.code}")
                    if (!commit(active) {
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
                    // Attempts 1 and 2 schedule a retry. The third network failure falls through
                    // and drops the screenshot.
                    if (next.attempts < 3) {
                        if (!commit(active) { save(next) }) return Step.Done
                        return Step.Later(retryDelayS(next.attempts), online = true, status = "offline")
                    }
                    // Out of upload attempts: drop the screenshot and keep the report.
                    report = next.copy(screenshotSent = true)
                    if (!commit(active) {
                            save(report)
                            deleteScreenshotForOwner(active.userId, report.id)
                        }
                    ) return Step.Done
                }
            } else {
                // With no URL or no bytes there is nothing to upload.
                report = report.copy(screenshotSent = true)
                if (!commit(active) { save(report) }) return Step.Done
            }
        }
        val serverId = report.serverId
        if (report.issueNumber == null && serverId != null) {
            // Poll the server a few times until the report is settled.
            for (poll in 0 until 8) {
                // Up to 8 polls with seven 2.5 s gaps, about 17.5 s in total.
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
        if (report.issueNumber != null) return finish(report, failed = false, active = active)
        // 86_400_000 ms is 24 hours. Older unaccepted reports are dropped unless
        // retryUntilAccepted is set.
        if (System.currentTimeMillis() - report.createdAtMs <= 86_400_000L || report.retryUntilAccepted) {
            if (!commit(active) { save(report) }) return Step.Done
        } else {
            // The source claim is completed only if this call actually removed the report.
            if (!commit(active) { if (remove(report)) markSourceClaimCompleted(report.id, owner = active.userId) }) return Step.Done
        }
        publish(posted(report), expected = active)
        return if (report.retryUntilAccepted) Step.Again(retryS = 60L) else Step.Done
    }

}
