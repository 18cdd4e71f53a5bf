package om.tikram.app.data.live

import om.tikram.app.data.model.Tracking
import om.tikram.app.data.net.Fetched

internal class LiveJobRepositoryTracking(
    private val backend: LiveTikramBackend,
    private val jobId: String,
) {
    /**
     * Tracking may be null; no default is substituted here for callers.
     */
    suspend operator fun invoke(): Fetched<Tracking?> = backend.service.tracking(jobId)
}
