package om.tikram.app.data.live

import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.net.Fetched

internal class LiveJobRepositoryChangeOrders(
    private val backend: LiveTikramBackend,
    private val jobId: String,
) {
    /**
     * Returns the service result as is, changed flag included, with no mapping.
     */
    suspend operator fun invoke(): Fetched<List<ChangeOrder>> = backend.service.changeOrders(jobId)
}
