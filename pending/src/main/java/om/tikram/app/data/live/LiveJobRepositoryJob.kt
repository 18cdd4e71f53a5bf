package om.tikram.app.data.live

import om.tikram.app.data.model.Job
import om.tikram.app.data.net.Fetched

internal class LiveJobRepositoryJob(private val backend: LiveTikramBackend, private val id: String) {
    /**
     * Passes the service result straight through; the id is fixed per instance.
     */
    suspend operator fun invoke(): Fetched<Job> = backend.service.job(id)
}
