package om.tikram.app.flow

/** The stored kind of a media item. */
internal class LoadMediaKind(private val model: FlowModel) {
    /**
     * This fetches the whole media record only to read its kind.
     */
    suspend operator fun invoke(id: String): String = model.backend.ask.media(id).kind
}
