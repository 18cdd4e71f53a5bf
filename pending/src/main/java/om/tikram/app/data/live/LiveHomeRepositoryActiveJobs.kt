package om.tikram.app.data.live

import om.tikram.app.data.model.Job
import om.tikram.app.data.net.Fetched

internal class LiveHomeRepositoryActiveJobs(private val backend: LiveTikramBackend) {
    suspend operator fun invoke(): Fetched<List<Job>> {
        val page = backend.service.jobs("active")
        // Keeps only the page's items and passes the page's changed flag through.
        return Fetched(page.value.items, page.changed)
    }
}
