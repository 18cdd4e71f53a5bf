/*
 * The describe route reads Compose state holders through small accessors and rebuilds the
 * no-invite card authority from the live model and session. It accepts that rebuilt authority only
 * when it equals the one the card captured. Transcript edits live in a
 * MutableState<TranscriptEdit?>. A Type voice action opens an empty typed edit,
 * describeRouteSubmitText swaps in the attempt returned by submit, and later callbacks touch the
 * state only while that same attempt and its binding are still current. Composer sends clear the
 * draft before dispatching and give each send a restore callback tied to its send generation.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import om.tikram.app.data.model.Household
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.repo.SessionState
import om.tikram.app.feature.ask.NoInviteCardAuthority
import om.tikram.app.feature.ask.NoInviteCardOperations
import om.tikram.app.feature.ask.noInviteCardAuthority
import om.tikram.app.feature.ask.NoInviteWaitCardHost
import om.tikram.app.feature.ask.VoiceAction
import om.tikram.app.voice.PlayState

// This file holds one section of the AskRoutes top-level functions. It covers the
// describe-route state readers, the no-invite card authority check, and the voice,
// transcript and composer send handlers that the describe route wires together.
// Members used here but declared elsewhere in the file:
//   private fun DescribeRecoveryCard(model: FlowModel, recovery: DescribeSafetyRecovery, messages: List<Message>, replace: (String) -> Unit)
//   fun dispatchUnderstandComposerSend(action: UnderstandComposerAction, waitingNow: Boolean, onSend: () -> Unit): Boolean
//   fun restoreUnderstandComposerDraft(model: FlowModel, sentGeneration: Long, words: String, action: UnderstandComposerAction)
//   fun describeInlineSendAction(model: FlowModel, current: UnderstandComposerAction, questionsInline: Boolean): UnderstandComposerAction
//   fun understandComposerWaiting(model: FlowModel): Boolean
//   private fun sendQuestionText(model: FlowModel, lines: List<CardLine>, gasSafetyId: String?, id: String, text: String, onFailed: () -> Unit, replace: (String) -> Unit)

private fun describeRoutePlayState(playDelegate: State<PlayState>): PlayState {
    return playDelegate.value
}

private fun describeRouteSessionState(sessionDelegate: State<SessionState>): SessionState {
    return sessionDelegate.value
}

private fun describeRouteActiveContext(activeContextDelegate: State<UserContext?>): UserContext? {
    return activeContextDelegate.value
}

/**
 * Returns null whenever any input is stale. A binding or spec epoch mismatch, a moved selection, a
 * missing local card epoch or a rebuilt authority that differs from noInviteAuthority all count as
 * stale. Callers can treat a non-null result as a still-valid authority.
 */
private fun describeRouteCurrentNoInviteAuthority(
    transcriptBinding: TranscriptBinding?,
    model: FlowModel,
    specEpoch: Int,
    transcriptEpoch: List<Pair<String, Long>>,
    localCardEpoch: String?,
    view: AskView,
    noInviteAuthority: NoInviteCardAuthority?,
): NoInviteCardAuthority? {
    // A null binding counts as stale, so no authority is produced before a transcript is bound.
    if (
        transcriptBinding == null ||
        model.transcriptBinding() != transcriptBinding ||
        model.specVersion != specEpoch
    ) {
        return null
    }
    val selectionVersion = model.backend.contexts.selectionVersion
    val session = model.backend.session.state.value
    val activeContext = model.backend.contexts.active.value
    val selectionAfter = model.backend.contexts.selectionVersion
    // The session and context snapshot is only usable if the selection did not move while reading it.
    if (selectionAfter != selectionVersion) return null
    // A verified id that remains after sign-out is not passed on. When signedIn is false the
    // builder receives null instead.
    val verifiedUserId = session.verifiedUserId?.takeIf { session.signedIn }
    // A null localCardEpoch returns null while the arguments are still being evaluated, so the
    // builder is never called. The spec id falls back to the view's spec when the model has none.
    return noInviteCardAuthority(
        verifiedUserId,
        session.authGeneration,
        activeContext?.key,
        selectionAfter,
        model.threadId,
        model.askFromSeq,
        transcriptEpoch,
        localCardEpoch ?: return null,
        model.roundId,
        model.jobId,
        model.specId ?: view.spec?.id,
        view.spec?.version,
    )?.takeIf { it == noInviteAuthority }
}

private fun describeRouteCancellationJobRead(
    cancellationJobRead: State<Remote<ScopedCancellationValue<Job>?>>
): Remote<ScopedCancellationValue<Job>?> {
    return cancellationJobRead.value
}

private fun describeRouteCancellationHouseholdRead(
    cancellationHouseholdRead: State<Remote<ScopedCancellationValue<Household?>>>
): Remote<ScopedCancellationValue<Household?>> {
    return cancellationHouseholdRead.value
}

private fun describeRouteVoiceAnswerQuestion(
    model: FlowModel,
    inlineComposerAction: UnderstandComposerAction,
) {
    // Any action other than AnswerQuestion clears the id to null, so voice answers never keep
    // pointing at an earlier question.
    model.voiceAnswerQuestionId =
        (inlineComposerAction as? UnderstandComposerAction.AnswerQuestion)?.id
}

private fun describeRouteEditingVoice(
    editingVoiceDelegate: MutableState<TranscriptEdit?>
): TranscriptEdit? {
    return editingVoiceDelegate.value
}

private fun describeRouteSetEditingVoice(
    editingVoiceDelegate: MutableState<TranscriptEdit?>,
    edit: TranscriptEdit?,
) {
    editingVoiceDelegate.value = edit
}

internal fun describeRouteVoiceAction(
    model: FlowModel,
    view: AskView,
    editingVoiceState: MutableState<TranscriptEdit?>,
    action: VoiceAction,
) {
    // Type opens an empty typed-instead edit, but only when the model has a transcript binding.
    // Without one the action is dropped silently.
    if (action is VoiceAction.Type) {
        model.transcriptBinding()?.let { binding ->
            model.conversationError = null
            describeRouteSetEditingVoice(
                editingVoiceState,
                TranscriptEdit(
                    messageId = action.key,
                    typeInstead = true,
                    words = "",
                    binding = binding,
                ),
            )
        }
    } else {
        onVoiceAction(model, view.messages, action)
    }
}

internal fun describeRouteSubmitText(
    model: FlowModel,
    editingVoiceState: MutableState<TranscriptEdit?>,
    text: String,
) {
    // Nothing happens unless an edit is already open.
    val edit = describeRouteEditingVoice(editingVoiceState) ?: return
    // While an attempt is in flight, repeat submits are ignored, and so is blank text.
    if (edit.sending || text.isBlank()) return
    // An edit whose binding is no longer current is discarded rather than sent.
    if (!model.transcriptBindingCurrent(edit.binding)) {
        describeRouteSetEditingVoice(editingVoiceState, null)
        return
    }
    // When submit returns null, the open edit is left exactly as it was.
    val attempt = edit.submit(text) ?: return
    // The stored attempt is what the callbacks below compare against. A newer edit or a rebound
    // transcript therefore makes a late callback do nothing.
    describeRouteSetEditingVoice(editingVoiceState, attempt)
    // The edit is closed only if it is still this attempt under a current binding. A slow response
    // to an older send cannot close a newer edit.
    val clear = {
        if (
            describeRouteEditingVoice(editingVoiceState) == attempt &&
            model.transcriptBindingCurrent(attempt.binding)
        ) {
            describeRouteSetEditingVoice(editingVoiceState, null)
        }
    }
    // On failure the attempt stays open with its words but with sending off, so the same text can
    // be submitted again.
    val failed = {
        if (
            describeRouteEditingVoice(editingVoiceState) == attempt &&
            model.transcriptBindingCurrent(attempt.binding)
        ) {
            describeRouteSetEditingVoice(
                editingVoiceState,
                attempt.copy(sending = false),
            )
        }
    }
    // Typed-instead edits go straight to a replacement message. Other edits first try
    // fixTranscript on the original message.
    if (edit.typeInstead) {
        model.sendTranscriptReplacement(
            binding = attempt.binding,
            message = attempt.postWords!!,
            correlationId = attempt.postId!!,
            onAccepted = clear,
            onFailed = failed,
        )
        return
    }
    model.fixTranscript(
        messageId = attempt.messageId,
        corrected = attempt.postWords!!,
        binding = attempt.binding,
        onFixed = clear,
        onFallback = {
            if (describeRouteEditingVoice(editingVoiceState) == attempt &&
                model.transcriptBindingCurrent(attempt.binding)
            ) {
                model.sendTranscriptReplacement(
                    binding = attempt.binding,
                    message = attempt.postWords!!,
                    correlationId = attempt.postId!!,
                    onAccepted = clear,
                    onFailed = failed,
                )
            }
        },
        onFailed = failed,
    )
}

internal fun describeRouteSendDraft(
    model: FlowModel,
    inlineComposerAction: UnderstandComposerAction,
    questionsInline: Boolean,
    inlinePersistedUnfinished: Boolean,
    inlineLines: List<CardLine>,
    view: AskView,
    replace: (String) -> Unit,
) {
    // The draft is trimmed first, so a whitespace-only draft sends nothing.
    val words = model.describeDraft.trim()
    if (words.isEmpty()) return
    val sendAction = describeInlineSendAction(model, inlineComposerAction, questionsInline)
    // A follow-up with questions not shown inline proceeds without asking the dispatcher. Because
    // of short-circuit evaluation, dispatchUnderstandComposerSend is not called at all in that
    // case. Its onSend is empty, so the actual send happens below.
    if (
        (!questionsInline && sendAction == UnderstandComposerAction.FollowUp) ||
        dispatchUnderstandComposerSend(
            sendAction,
            inlinePersistedUnfinished || understandComposerWaiting(model),
        ) {}
    ) {
        // The generation is taken before the draft is cleared and is handed to the restore helpers
        // for this one send.
        val sendGeneration = beginComposerSend(model)
        model.describeDraft = ""
        model.understandDraftAction = null
        model.composerOpen = false
        // Restore uses the same condition as the gate, so a failed send goes back through the
        // helper matching the path it took.
        val restore = {
            if (!questionsInline && sendAction == UnderstandComposerAction.FollowUp) {
                restoreComposerDraft(model, sendGeneration, words)
            } else {
                restoreUnderstandComposerDraft(model, sendGeneration, words, sendAction)
            }
        }
        when (sendAction) {
            // The third argument is true only when questions are not inline.
            UnderstandComposerAction.FollowUp -> model.send(
                words,
                null,
                !questionsInline,
                restore,
            )

            UnderstandComposerAction.Correction -> model.sendCorrection(
                words,
                restore,
            )

            is UnderstandComposerAction.AnswerQuestion ->
                sendQuestionText(
                    model,
                    inlineLines,
                    openGasSafetyId(view.messages, model.safetyAcked),
                    sendAction.id,
                    words,
                    restore,
                    replace,
                )

            // Waiting makes no request here.
            UnderstandComposerAction.Waiting -> Unit
        }
    }
}

/**
 * Passes only the view's messages on to the recovery card.
 */
@Composable
private fun describeRouteRecoveryCard(
    model: FlowModel,
    safetyRecovery: DescribeSafetyRecovery,
    view: AskView,
    replace: (String) -> Unit,
) {
    DescribeRecoveryCard(model, safetyRecovery, view.messages, replace)
}

@Composable
private fun describeRouteNoInviteHost(
    noInviteAuthority: NoInviteCardAuthority?,
    noInviteCardOperations: NoInviteCardOperations,
    transcriptBinding: TranscriptBinding?,
    model: FlowModel,
    specEpoch: Int,
    transcriptEpoch: List<Pair<String, Long>>,
    localCardEpoch: String?,
    view: AskView,
) {
    // The lambda is rebuilt whenever any input changes. The host therefore always re-checks
    // against the latest binding, epochs and view when it calls currentAuthority.
    val readAuthority = remember(
        transcriptBinding,
        model,
        specEpoch,
        transcriptEpoch,
        localCardEpoch,
        view,
        noInviteAuthority,
    ) {
        {
            describeRouteCurrentNoInviteAuthority(
                transcriptBinding,
                model,
                specEpoch,
                transcriptEpoch,
                localCardEpoch,
                view,
                noInviteAuthority,
            )
        }
    }
    // Without a captured authority the host is not composed at all.
    NoInviteWaitCardHost(
        authority = noInviteAuthority ?: return,
        operations = noInviteCardOperations,
        currentAuthority = readAuthority,
    )
}
