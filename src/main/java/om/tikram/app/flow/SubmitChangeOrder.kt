package om.tikram.app.flow

import androidx.compose.runtime.MutableState

import om.tikram.app.data.model.JobCard
import om.tikram.app.feature.roles.TechMediaMode
import om.tikram.app.media.Attachment

/** Send the built change order. The callback resets the draft fields,
 *  issues a fresh change-order id and returns to the job view. */
@Suppress("LongParameterList")
suspend fun FlowModel.submitChangeOrder(
    card: JobCard,
    findingTitle: String,
    lineCodes: List<String>,
    attachments: List<Attachment>,
    clientCoId: MutableState<String>,
    draftNote: MutableState<String>,
    coTitle: MutableState<String>,
    coSel: MutableState<String>,
    coShot: MutableState<Attachment?>,
    coMediaMode: MutableState<TechMediaMode?>,
    mode: MutableState<String?>,
) = sendChangeOrder(
    card.jobId,
    clientCoId.value,
    findingTitle,
    draftNote.value,
    lineCodes,
    attachments,
) {
    // This block is the callback given to sendChangeOrder, so these fields reset only when that
    // call invokes it.
    coTitle.value = ""
    draftNote.value = ""
    coSel.value = ""
    coShot.value = null
    // A fresh id keeps the next change order apart from this one.
    clientCoId.value = newChangeOrderId()
    coMediaMode.value = null
    // Return to the job view.
    mode.value = "job"
}
