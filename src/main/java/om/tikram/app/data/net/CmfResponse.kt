/*
 * Carries one response's status and optional CMF body together with the ETag and not-modified
 * flag, client version bounds, receipt time and server date. obj and list cast the body to the
 * expected shape and throw CmfSchemaException naming the actual class, or "nothing" when the body
 * is null, so callers never work with a body of the wrong shape.
 */
package om.tikram.app.data.net

import om.tikram.app.data.cmf.CmfList
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfSchemaException
import om.tikram.app.data.cmf.CmfValue

data class CmfResponse(
    val status: Int,
    val body: CmfValue?,
    val notModified: Boolean = false,
    val etag: String? = null,
    val minClient: Int? = null,
    val latestClient: Int? = null,
    val receivedElapsedRealtimeMs: Long? = null,
    val serverDateEpochMs: Long? = null,
    val serverDateReceivedElapsedRealtimeMs: Long? = null,
) {
    fun obj(): CmfObject = body as? CmfObject ?: throw CmfSchemaException("expected an object body, got ${body?.javaClass?.simpleName ?: "nothing"}")
    fun list(): CmfList = body as? CmfList ?: throw CmfSchemaException("expected a list body, got ${body?.javaClass?.simpleName ?: "nothing"}")
}
