/*
 * Passes send to guardProTranslate with the outgoing side from isReply and the customer's reading
 * language from the card's lang and doorOpenerLanguage, returning its Boolean.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.JobCard

internal suspend fun guardAwardedTranslate(
    model: FlowModel,
    jobCard: JobCard,
    isReply: Boolean,
    send: suspend () -> Unit,
): Boolean = model.guardProTranslate(
    outgoing = proOutgoing(isReply),
    customerReads = customerReads(jobCard.lang, jobCard.doorOpenerLanguage),
    send = send,
)
