package om.tikram.app.data.live

import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.net.Fetched

/** The open requests the live backend knows about. */
private suspend fun LiveTikramBackend.openRequestThreads(): Fetched<List<ChatThread>> =
    Fetched(service.openThreads(), true)
