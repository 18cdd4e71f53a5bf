package om.tikram.app.feature.feedback

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class FeedbackIn(
    val clientReportId: String,
    val text: String,
    val screen: String? = null,
    val meta: CmfObject? = null,
    val screenshot: FeedbackScreenshotIn? = null,
) {
    /** CMF body: text and screen are clamped to their maximum lengths; a blank screen is sent as null. */
    fun toCmf(): CmfObject = cmfObject {
        put("client_report_id", clientReportId)
        put("text", text.take(TEXT_MAX))
        // Clamping runs before the blank check, so a whitespace-only screen is sent as null.
        put("screen", screen?.take(SCREEN_MAX)?.takeIf { it.isNotBlank() })
        put("meta", meta)
        put("screenshot", screenshot?.toCmf())
    }

    companion object {
        /**
         * Limits count UTF-16 chars, not bytes.
         */
        const val TEXT_MAX = 4000
        const val SCREEN_MAX = 120
        const val REQUEST_MAX_BYTES = 64 * 1024
    }
}
