package om.tikram.app.data.live

import om.tikram.app.data.model.LeadView
import om.tikram.app.data.net.Fetched

private suspend fun fetchInvitations(backend: LiveTikramBackend): Fetched<List<LeadView>> {
    val page = backend.service.invitations()
    // Unwraps the page to its items, keeping the page's changed flag.
    return Fetched(page.value.items, page.changed)
}
