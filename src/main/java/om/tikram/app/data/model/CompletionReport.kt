package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A completed job's report: the before/after media pairs, the checklist, the root cause, whether
 * the site was cleaned up, and the auto-sign timestamp.
 */
data class CompletionReport(
    val jobId: String?,
    val submittedAt: String?,
    val pairs: List<EvidencePair>,
    val checklist: List<Pair<String, Boolean>>,
    val rootCause: String?,
    val cleanedUp: Boolean?,
    val autoSignedAt: String?,
) {
    /**
     * Unlike ClientMeta.fromCmf, nothing here catches failures from the reads, so any error thrown
     * by CmfObject reaches the caller. Only absent values are handled: they stay null, except in
     * checklist entries, where they fall back to "" and false.
     */
    companion object {
        /**
         * Decodes this from a CMF object; a checklist entry without an item reads as "" and one
         * without a done flag reads as false.
         */
        fun fromCmf(o: CmfObject): CompletionReport = CompletionReport(
            jobId = o.string("job_id"),
            submittedAt = o.string("submitted_at"),
            pairs = o.objects("pairs") { p ->
                EvidencePair(
                    label = p.string("label"),
                    beforeMediaId = p.string("before_media_id"),
                    afterMediaId = p.string("after_media_id"),
                )
            },
            checklist = o.objects("checklist") { c -> (c.string("item") ?: "") to (c.bool("done") ?: false) },
            rootCause = o.string("root_cause"),
            cleanedUp = o.bool("cleaned_up"),
            autoSignedAt = o.string("auto_signed_at"),
        )
    }
}
