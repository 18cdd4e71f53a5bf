package om.tikram.app.flow

/** Fetches the bytes of a change-order voice note by its media [id]. */
suspend fun changeOrderRouteMediaBytes(model: FlowModel, id: String): ByteArray = model.backend.ask.mediaBytes(id)
