/*
 * Serializes an award request into a CmfObject, with window, door opener and payment each turned
 * into CMF by their own toCmf.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** Award body: payment choice plus optional window, door opener and note. */
data class AwardIn(
    val clientAwardId: String,
    val payment: PaymentChoice,
    val window: Window? = null,
    val doorOpener: DoorOpenerIn? = null,
    val noteText: String? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("client_award_id", clientAwardId)
        // A missing window or door opener is passed to put as null.
        put("window", window?.toCmf())
        put("door_opener", doorOpener?.toCmf())
        put("note_text", noteText)
        put("payment", payment.toCmf())
    }
}
