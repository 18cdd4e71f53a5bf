/*
 * Wraps one message as either a photo row or a voice row.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Message

sealed class UnderstandEvidenceRow {
    data class Photo(val message: Message) : UnderstandEvidenceRow()
    data class Voice(val message: Message) : UnderstandEvidenceRow()
}
