package om.tikram.app.flow

import om.tikram.app.data.model.ConcernIn
import om.tikram.app.data.model.ConcernRules
import om.tikram.app.data.model.ConcernSubject
import om.tikram.app.data.repo.newId
import om.tikram.app.design.AvatarKind

/** Opens a fresh concern about [subject]: the draft, the danger mark and the receipt start over. */
fun FlowModel.armConcern(subject: ConcernSubject, avatar: AvatarKind) {
    clearConcern()
    concernSubject = subject
    concernAvatar = avatar
}

/** Drops the concern being reported, its draft and its receipt. */
fun FlowModel.clearConcern() {
    concernSubject = null
    concernAvatar = AvatarKind.Company
    concernText = ""
    concernDanger = false
    concernSending = false
    concernFailed = false
    concernAck = null
    concernClientId = null
}

fun FlowModel.editConcernText(text: String) {
    concernText = text
    concernFailed = false
}

fun FlowModel.markConcernDanger(danger: Boolean) {
    concernDanger = danger
}

/** Whether a filed concern blocked contact with [id] (a job or a technician). */
fun FlowModel.isContactBlocked(id: String?): Boolean = id != null && id in blockedContactIds

/**
 * Files the concern (the screen enables the send only for text of an allowed length); a failure leaves the draft for
 * another try under the same client id. A receipt that blocks contact blocks the job and the
 * technician it names.
 */
fun FlowModel.sendConcern() {
    val subject = concernSubject ?: return
    if (concernSending || concernAck != null) return
    val clientId = concernClientId ?: newId().also { concernClientId = it }
    concernSending = true
    concernFailed = false
    val body = ConcernIn(
        clientConcernId = clientId,
        text = concernText.trim(),
        jobId = subject.jobId,
        technicianId = subject.technicianId,
        merchantId = subject.merchantId,
        category = subject.category,
        name = subject.name,
        danger = ConcernRules.immediate(subject.category, concernDanger),
    )
    launchAction(onFail = { if (concernSubject === subject) { concernSending = false; concernFailed = true } }) {
        val ack = backend.jobs.reportConcern(body)
        // A concern cleared or replaced while this one was in flight keeps its own state.
        if (concernSubject !== subject) return@launchAction
        concernSending = false
        concernAck = ack
        if (ack.contactBlocked) blockedContactIds = blockedContactIds + listOfNotNull(subject.jobId, subject.technicianId)
    }
}
