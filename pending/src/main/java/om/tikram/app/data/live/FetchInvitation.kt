package om.tikram.app.data.live

import om.tikram.app.data.model.LeadView
import om.tikram.app.data.net.Fetched

/** One invitation. */
private suspend fun fetchInvitation(backend: LiveTikramBackend, id: String): Fetched<LeadView> =
    backend.service.invitation(id)
