/*
 * Maps a CmfObject onto an arrival-verification record, reading every field as a nullable string
 * under its snake_case key.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class ArrivalVerification(
    val jobId: String?,
    val method: String?,
    val result: String?,
    val by: String?,
    val at: String?,
    val name: String? = null,
) {
    companion object {
        /**
         * name is read like the other keys here, so its null default only applies when
         * constructing directly.
         */
        fun fromCmf(o: CmfObject) = ArrivalVerification(
            jobId = o.string("job_id"),
            method = o.string("method"),
            result = o.string("result"),
            by = o.string("by"),
            at = o.string("at"),
            name = o.string("name"),
        )
    }
}
