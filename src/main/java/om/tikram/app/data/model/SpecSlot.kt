package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfString
import om.tikram.app.data.cmf.CmfValue

/** One slot of a spec section entry; the raw value is kept as is. */
data class SpecSlot(
    val value: CmfValue?,
    val confidence: Double?,
    val source: String?,
    val needsConfirmation: Boolean?,
    val ref: String?,
    val at: String?,
) {
    /** String shortcut (null when the slot isn't string-valued). */
    val text: String? get() = (value as? CmfString)?.value

    companion object {
        /**
         * No input is rejected here: each field may be null, and value keeps whatever CMF type was
         * sent, so text is only set for string slots.
         */
        fun fromCmf(o: CmfObject) = SpecSlot(
            value = o["value"], confidence = o.double("confidence"),
            source = o.string("source"),
            needsConfirmation = o.bool("needs_confirmation"),
            ref = o.string("ref"), at = o.string("at"),
        )
    }
}
