package om.tikram.app.flow

// Ask which kind of thing a sent media id is.
internal suspend fun FlowModel.understandMediaKind(id: String) = backend.ask.media(id).kind
