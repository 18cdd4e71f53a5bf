package om.tikram.app.data.live

import om.tikram.app.data.model.ProEarnings
import om.tikram.app.data.net.Fetched

/** The earnings summary for [month]. */
private suspend fun fetchEarnings(backend: LiveTikramBackend, month: String?): Fetched<ProEarnings> =
    backend.service.earnings(month)
