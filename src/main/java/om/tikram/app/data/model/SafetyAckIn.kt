package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * Body of a safety acknowledgement: the chosen response, one of
 * [TALK_TO_PERSON], [SAFE_CONTINUE] or [CALLED_9999].
 */
data class SafetyAckIn(val choice: String) {
    /**
     * `choice` is sent as given. Nothing here checks it against the constants below.
     */
    fun toCmf(): CmfObject = cmfObject { put("choice", choice) }

    companion object {
        const val TALK_TO_PERSON = "talk_to_person"
        const val SAFE_CONTINUE = "safe_continue"
        const val CALLED_9999 = "called_9999"
    }
}
