package om.tikram.app.flow

import om.tikram.app.data.model.Home

/**
 * Read receipts retain the full request scope.
 */
data class FinalLocationPreviewReceipt(
    val scope: FinalLocationRequestScope,
    val responseHouseholdId: String,
    val specVersion: Int,
    val selectionEpoch: Long,
    val selectedHomeId: String,
    val home: Home,
    val readState: FinalLocationPreviewReadState,
    val publicEditorActive: Boolean = false,
)
