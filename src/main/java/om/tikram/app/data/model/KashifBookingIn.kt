/*
 * Carries a booking submission and serialises it to a CmfObject, nesting payment, window and door
 * opener through their own toCmf.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** The booking submission. */
data class KashifBookingIn(
    val clientBookingId: String,
    val priceCardId: String,
    val payment: PaymentChoice,
    val window: Window? = null,
    val doorOpener: DoorOpenerIn? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("client_booking_id", clientBookingId)
        put("price_card_id", priceCardId)
        // Without a window or door opener, null is passed to put for that key.
        put("window", window?.toCmf())
        put("door_opener", doorOpener?.toCmf())
        put("payment", payment.toCmf())
    }
}
