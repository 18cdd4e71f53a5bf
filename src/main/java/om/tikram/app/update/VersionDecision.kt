package om.tikram.app.update

import om.tikram.app.data.api.TikramApiException

/** What the gate does with a [VersionNotice]: lock the app, or nudge towards [nudgeLatest]. */
data class VersionDecision(
    val block: Boolean,
    val nudgeLatest: Int?,
)

/**
 * Decides the gate for the client version [ours]: below the minimum locks the app; below the
 * latest nudges, unless that latest (or a newer one) was already dismissed.
 */
fun decideVersion(ours: Int, notice: VersionNotice, dismissedLatest: Int?): VersionDecision {
    val block = notice.minVersion?.let { ours < it } == true
    val latest = notice.latestVersion?.takeIf { !block && ours < it && (dismissedLatest == null || it > dismissedLatest) }
    return VersionDecision(block, latest)
}

/** The notice a too-old refusal carries: its version bounds, update URL and message. */
fun noticeFromTooOld(error: TikramApiException): VersionNotice = VersionNotice(
    minVersion = error.details?.int("min_version"),
    latestVersion = error.details?.int("latest_version"),
    updateUrl = error.details?.string("update_url"),
    message = error.message.takeIf { it.isNotBlank() },
)
