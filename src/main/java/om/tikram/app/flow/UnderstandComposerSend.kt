/*
 * Routes user input on the understand screen to the flow model: composer drafts, valve answers,
 * voice actions and transcript edits. understandComposerSend trims the draft, picks the action it
 * serves and hands a send lambda to dispatchUnderstandComposerSend. That lambda clears the
 * composer and then sends according to the action, and every failure path restores the draft.
 * understandVoiceAction opens a transcript edit in a shared MutableState. understandSubmitEdit
 * sends that edit, and its callbacks act only while the same attempt and binding are still
 * current.
 */
package om.tikram.app.flow

import androidx.compose.runtime.MutableState
import om.tikram.app.feature.ask.VoiceAction

private fun understandVoiceAnswerTarget(
    model: FlowModel,
    composerAction: UnderstandComposerAction,
) {
    // Voice answers only target a question while the composer is answering one.
    model.voiceAnswerQuestionId = (composerAction as? UnderstandComposerAction.AnswerQuestion)?.id
}

/**
 * Records an answer for a card line. Valve lines also drive the gas valve flow and may navigate
 * through replace.
 */
private fun understandValveAnswer(
    persistedUnfinished: Boolean,
    lines: List<CardLine>,
    model: FlowModel,
    gasSafetyId: String?,
    dontKnow: String,
    replace: (String) -> Unit,
    id: String,
    label: String,
) {
    // A persisted unfinished session takes no further answers.
    if (persistedUnfinished) return
    // Valve lines also report the answer to the gas valve flow.
    val line = lines.firstOrNull { it.id == id }
    if (line != null && isValveLine(model, line)) {
        if (gasValveYes(model, id, label)) {
            // Record the answer before the gas valve flow may navigate away.
            model.answer(id, label)
            // The callback receives a route, and replace runs for any route other than
            // ak-understand.
            model.answerGasValve(true, gasSafetyId) { associated ->
                if (associated != "ak-understand") replace(associated)
            }
        } else {
            model.answer(id, label)
            model.answerGasValve(false, gasSafetyId) { /* stay */ }
        }
        return
    }
    // Non-valve lines, including ids with no matching line, are recorded as don't-know only when
    // the label equals dontKnow exactly.
    if (label == dontKnow) model.dontKnow(id, label) else model.answer(id, label)
}

private fun understandVoiceAction(
    model: FlowModel,
    view: AskView,
    editing: MutableState<TranscriptEdit?>,
    action: VoiceAction,
) {
    if (action is VoiceAction.Type) {
        // Without a current transcript binding, the Type action does nothing.
        val binding = model.transcriptBinding() ?: return
        model.conversationError = null
        editing.value = TranscriptEdit(action.key, true, "", binding)
    } else {
        // Every action other than Type goes to onVoiceAction with the view's messages.
        onVoiceAction(model, view.messages, action)
    }
}

private fun understandSubmitEdit(
    model: FlowModel,
    editing: MutableState<TranscriptEdit?>,
    text: String,
) {
    val edit = editing.value ?: return
    if (edit.sending || text.isBlank()) return
    // An edit whose binding is no longer current is dropped rather than sent.
    if (!model.transcriptBindingCurrent(edit.binding)) {
        editing.value = null
        return
    }
    val attempt = edit.submit(text) ?: return
    // The stored attempt is what the callbacks compare against. restore puts it back with sending
    // cleared, so the check above lets the user submit again.
    editing.value = attempt
    // Each callback only acts while this attempt is still the edit in progress.
    fun settle() {
        if (editing.value == attempt && model.transcriptBindingCurrent(attempt.binding)) editing.value = null
    }
    fun restore() {
        if (editing.value == attempt && model.transcriptBindingCurrent(attempt.binding)) editing.value = attempt.copy(sending = false)
    }
    fun retry() {
        if (editing.value == attempt && model.transcriptBindingCurrent(attempt.binding)) {
            model.sendTranscriptReplacement(attempt.binding, attempt.postWords!!, attempt.postId!!, ::settle, ::restore)
        }
    }
    // Typed edits send a replacement directly. Otherwise fixTranscript also gets retry, which
    // falls back to sending a replacement.
    if (edit.typeInstead) {
        model.sendTranscriptReplacement(attempt.binding, attempt.postWords!!, attempt.postId!!, ::settle, ::restore)
    } else model.fixTranscript(attempt.messageId, attempt.postWords!!, attempt.binding, ::settle, ::retry, ::restore)
}

internal fun understandComposerSend(
    model: FlowModel,
    composerAction: UnderstandComposerAction,
    persistedUnfinished: Boolean,
    lines: List<CardLine>,
    gasSafetyId: String?,
    replace: (String) -> Unit,
) {
    val words = model.describeDraft.trim()
    // A blank draft sends nothing and leaves the composer state unchanged.
    if (words.isEmpty()) return
    // Resolve the action for the current draft before clearing anything.
    val sendAction = resolveUnderstandDraftSendAction(model, composerAction)
    // A persisted unfinished session always sends as waiting.
    val waiting = persistedUnfinished || understandComposerWaiting(model)
    dispatchUnderstandComposerSend(sendAction, waiting)
        {
            // The generation is taken before the draft is cleared. Every restore callback receives
            // it, together with the trimmed words and the action.
            val generation = beginComposerSend(model)
            model.describeDraft = ""
            model.understandDraftAction = null
            model.composerOpen = false
            when (sendAction) {
                UnderstandComposerAction.FollowUp ->
                    model.send(words, null, false, {
                        restoreUnderstandComposerDraft(model, generation, words, sendAction)
                    })
                UnderstandComposerAction.Correction ->
                    model.sendCorrection(words) {
                        restoreUnderstandComposerDraft(model, generation, words, sendAction)
                    }
                is UnderstandComposerAction.AnswerQuestion -> {
                    sendQuestionText(
                        model,
                        lines,
                        gasSafetyId,
                        sendAction.id,
                        words,
                        {
                            restoreUnderstandComposerDraft(
                                model,
                                generation,
                                words,
                                sendAction,
                            )
                        },
                        replace,
                    )
                }
                // A Waiting action clears the composer but sends nothing.
                UnderstandComposerAction.Waiting -> Unit
            }
        }
}
