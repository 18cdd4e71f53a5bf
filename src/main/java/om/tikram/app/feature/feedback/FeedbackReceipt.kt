package om.tikram.app.feature.feedback

import om.tikram.app.data.cmf.CmfObject

/**
 * Server receipt for a submitted feedback report, read from a CMF object.
 */
data class FeedbackReceipt(
    /** Opaque report id. */
    val id: String,
    /** One of **queued** / **filed** / **awaiting_screenshot** / **failed**. */
    val status: String?,
    /** Optional URL to PUT a screenshot to. */
    val screenshotUploadUrl: String?,
    /** Issue number, when present. */
    val issueNumber: Long?,
    /** Issue URL, when present. */
    val issueUrl: String?,
    /** Short reference shown to the user (optional). */
    val reference: String? = null,
) {
    val filed: Boolean get() = status == STATUS_FILED
    val failed: Boolean get() = status == STATUS_FAILED
    /**
     * Settled only when filed or failed; queued, awaiting_screenshot, a null status or any
     * unrecognised string all count as unsettled. Matching is exact and case-sensitive.
     */
    val settled: Boolean get() = filed || failed

    companion object {
        const val STATUS_QUEUED = "queued"
        const val STATUS_FILED = "filed"
        const val STATUS_AWAITING_SCREENSHOT = "awaiting_screenshot"
        const val STATUS_FAILED = "failed"

        /**
         * Only id is read with reqString; every other field is read as optional and may come back
         * null.
         */
        fun fromCmf(o: CmfObject): FeedbackReceipt = FeedbackReceipt(
            id = o.reqString("id"),
            status = o.string("status"),
            screenshotUploadUrl = o.string("screenshot_upload_url"),
            issueNumber = o.long_("issue_number"),
            issueUrl = o.string("issue_url"),
            reference = o.string("reference"),
        )
    }
}
