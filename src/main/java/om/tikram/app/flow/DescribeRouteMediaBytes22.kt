/*
 * Builds a lambda that fetches a file's media bytes from the ask backend.
 */
package om.tikram.app.flow

internal fun describeRouteMediaBytes(model: FlowModel): suspend (String) -> ByteArray =
    { fileId -> model.backend.ask.mediaBytes(fileId) }
