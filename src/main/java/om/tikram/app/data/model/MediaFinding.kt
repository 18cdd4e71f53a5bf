/*
 * Maps one decoded CmfObject into a MediaFinding; Media.fromCmf calls this for each entry of its
 * findings list.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** One media finding. */
data class MediaFinding(val code: String?, val text: String?, val confidence: Double?) {
    companion object {
        fun fromCmf(o: CmfObject) = MediaFinding(
            code = o.string("code"),
            text = o.string("text"),
            confidence = o.double("confidence"),
        )
    }
}
