/*
 * Builds the Media model from a decoded CmfObject. Flat fields are read directly, the two quality
 * fields come from a nested object, and findings are mapped one by one through
 * MediaFinding.fromCmf.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A media object. */
data class Media(
    val id: String,
    val kind: String?,
    val status: String?,
    val shotType: String?,
    val qualityOk: Boolean?,
    val retakeHint: String?,
    val findings: List<MediaFinding>,
    val downloadUrl: String?,
) {
    companion object {
        fun fromCmf(o: CmfObject): Media {
            // With no quality entry, quality is null, so both qualityOk and retakeHint become
            // null.
            val quality = o.obj("quality")
            return Media(
                id = o.reqString("id"),
                kind = o.string("kind"),
                status = o.string("status"),
                shotType = o.string("shot_type"),
                qualityOk = quality?.bool("ok"),
                retakeHint = quality?.string("retake_hint"),
                findings = o.objects("findings") { MediaFinding.fromCmf(it) },
                downloadUrl = o.string("download_url"),
            )
        }
    }
}
