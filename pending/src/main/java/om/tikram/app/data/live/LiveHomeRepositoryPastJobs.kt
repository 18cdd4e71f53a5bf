package om.tikram.app.data.live

import om.tikram.app.data.model.Job
import om.tikram.app.data.net.Fetched

internal class LiveHomeRepositoryPastJobs(private val backend: LiveTikramBackend) {
    suspend operator fun invoke(): Fetched<List<Job>> {
        // Same as active jobs, but asks the service for the "past" list.
        val page = backend.service.jobs("past")
        return Fetched(page.value.items, page.changed)
    }
}
