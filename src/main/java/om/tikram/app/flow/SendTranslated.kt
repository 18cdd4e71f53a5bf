package om.tikram.app.flow

import om.tikram.app.data.model.JobCard

/** Run a Pro reply/note through the outbound translate guard. */
suspend fun FlowModel.sendTranslated(
    card: JobCard,
    isReply: Boolean,
    send: suspend () -> Unit,
): Boolean {
    val outgoing = proOutgoing(isReply)
    // The guard's Boolean result is passed straight back to the caller.
    return guardProTranslate(outgoing, customerReads(card.lang, card.doorOpenerLanguage), send)
}
