/*
 * Runs the change-order submit inside the outbound translate guard, passing the language the
 * customer reads, which customerReads derives from the card's language and door-opener language.
 */
package om.tikram.app.flow

import androidx.compose.runtime.MutableState

import om.tikram.app.data.model.JobCard
import om.tikram.app.feature.roles.TechMediaMode
import om.tikram.app.media.Attachment

/** Send a change-order text note: outbound translate guard, then
 *  submit. */
@Suppress("LongParameterList")
suspend fun FlowModel.sendChangeOrderNote(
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
) {
    // This is the guard sendTranslated uses, given the note kind here rather than a reply kind.
    guardProTranslate(
        ProOutgoing.Note,
        customerReads(card.lang, card.doorOpenerLanguage),
    ) {
        // The draft states are passed so that submitChangeOrder's callback can clear them, issue a
        // new id and return mode to the job view.
        submitChangeOrder(
            card, findingTitle, lineCodes, attachments,
            clientCoId, draftNote, coTitle, coSel, coShot, coMediaMode, mode,
        )
    }
}
