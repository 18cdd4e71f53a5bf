/*
 * Wraps the ask backend's media fetch as a class from file id to its bytes.
 */
package om.tikram.app.flow

internal class DescribeRouteMediaBytes(
    private val model: FlowModel,
) : suspend (String) -> ByteArray {
    override suspend fun invoke(fileId: String): ByteArray = model.backend.ask.mediaBytes(fileId)
}
