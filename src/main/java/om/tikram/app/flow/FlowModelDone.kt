package om.tikram.app.flow

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.ConfirmIn

/**
 * The household confirms the followed job's work: the hold is captured and the job completes, and
 * the release of the payment is awaited from then on. One confirm at a time; a payment the server
 * refuses to capture stays on the done screen as its notice.
 */
fun FlowModel.confirmWorks() {
    val id = jobId ?: return
    if (confirming) return
    confirming = true
    confirmPayNotice = null
    launchAction(onFail = { confirming = false }) {
        try {
            backend.jobs.confirmWorks(id)
        } catch (e: TikramApiException) {
            if (jobId == id) confirmPayNotice = e.message
            throw e
        }
        confirming = false
        if (jobId != id) return@launchAction
        awaitingRelease = true
        persist()
    }
}

/** Answers the done check of the followed job (not sure yet, something wrong, resume the report). */
fun FlowModel.answerJob(answer: ConfirmIn) {
    val id = jobId ?: return
    launchAction { backend.jobs.answerJob(id, answer) }
}

/** Accepts the return visit the pro proposed for the followed job. */
fun FlowModel.acceptReturnVisit() {
    val id = jobId ?: return
    launchAction { backend.jobs.acceptReturn(id) }
}

/** Chooses how a concern about the followed job's work is to be resolved. */
fun FlowModel.chooseJobDoneResolution(choice: String) {
    val id = jobId ?: return
    launchAction { backend.jobs.chooseJobDoneResolution(id, choice) }
}
