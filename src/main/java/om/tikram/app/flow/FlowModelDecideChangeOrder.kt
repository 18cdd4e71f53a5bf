package om.tikram.app.flow

import om.tikram.app.R
import om.tikram.app.data.model.ChangeOrder

/** Approve or decline a change order, show a saved notice, then run [then]. */
suspend fun FlowModel.decideChangeOrder(approve: Boolean, changeOrder: ChangeOrder, then: () -> Unit) {
    if (approve) backend.jobs.approveChangeOrder(changeOrder) else backend.jobs.declineChangeOrder(changeOrder)
    // Set only after the call returns; a throw skips the notice and then.
    notice = Notice(R.string.mf_toast_saved)
    then()
}
