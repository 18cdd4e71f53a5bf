package om.tikram.app.flow

import om.tikram.app.data.model.MerchantHours

/** Holds the last confirmed receipt and the editor draft shown on top of it. */
data class BusinessHoursEditorState(
    val confirmedReceipt: MerchantHours? = null,
    val draft: MerchantHours? = null,
) {
    /**
     * Any draft hides the confirmed receipt.
     */
    val visible: MerchantHours? get() = draft ?: confirmedReceipt
    /**
     * Edits always clear the confirmed flag, whatever the input carried.
     */
    fun edited(next: MerchantHours): BusinessHoursEditorState = copy(draft = next.copy(confirmed = false))
}
