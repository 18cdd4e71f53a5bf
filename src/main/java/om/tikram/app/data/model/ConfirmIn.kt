/*
 * Carries a confirmation answer, meant to be one of the result constants, with optional check
 * hours, problem details and media ids, and writes them out as a CmfObject under snake_case keys.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class ConfirmIn(
    val result: String,
    val checkHours: Int? = null,
    val problemKind: String? = null,
    val problemText: String? = null,
    val voiceMediaId: String? = null,
    val photoMediaId: String? = null,
) {
    /**
     * All six fields go through put, nullable ones included, even when they are null.
     */
    fun toCmf(): CmfObject = cmfObject {
        put("result", result); put("check_hours", checkHours)
        put("problem_kind", problemKind); put("problem_text", problemText)
        put("voice_media_id", voiceMediaId); put("photo_media_id", photoMediaId)
    }

    companion object {
        const val WORKS = "works"
        const val SOMETHING_WRONG = "something_wrong"
        const val RESUME_WRONG = "resume_wrong"
        const val NOT_SURE_YET = "not_sure_yet"
    }
}
