package om.tikram.app.flow

/** The conversation a transcript was dictated into. */
data class TranscriptBinding(val userId: String, val contextKey: String, val threadId: String, val epoch: Long)
