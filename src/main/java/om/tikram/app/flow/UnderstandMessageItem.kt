/*
 * Renders one voice message in the conversation and runs the transcript edit flow for it. The item
 * looks up the message, builds its display line and hands the bubble remembered callbacks:
 * playback actions go through onVoiceAction, and edit actions write to the editing state. That
 * MutableState comes from the caller and can be shared by several items; only the item whose key
 * equals editing.value.messageId shows the edit field. Submitting marks the edit as sending and
 * calls flow. The done and fail callbacks change the state only if it still holds that same edit
 * and its binding is still current.
 */
package om.tikram.app.flow

import om.tikram.app.voice.PlayState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.QuestionAnswerField
import om.tikram.app.design.VoiceNoteBubble
import om.tikram.app.design.WritingIndicator
import om.tikram.app.feature.ask.VoiceAction

/**
 * One voice message in the conversation: its bubble and, while that message is being edited,
 * the transcript field and any edit error. Draws nothing when the message, its voice or its key
 * is missing.
 */
@Composable
internal fun UnderstandMessageItem(
    asking: AskView,
    flow: FlowModel,
    me: String,
    nowMs: State<PlayState>,
    editError: String?,
    editing: MutableState<TranscriptEdit?>,
    messageId: String,
) {
    val message = asking.messages.firstOrNull { it.id == messageId } ?: return
    // Reading nowMs.value here ties this item's recomposition to play state changes.
    val line = voiceChatLine(flow, message, nowMs.value, me)
    val voice = line.voice ?: return
    val key = line.key ?: return

    Column(modifier = Modifier.fillMaxWidth()) {
        // Fixing the transcript is offered only on the member's own finished note that has a transcript.
        val read = if (
            line.me && !voice.typeInstead && voice.writing == WritingIndicator.None &&
            !voice.transcript.isNullOrBlank()
        ) voice.transcript else null

        // Keying on asking rebuilds the lambda when asking changes, so the action gets that
        // asking's messages list.
        val onToggle = remember(flow, asking, key) {
            { onVoiceAction(flow, asking.messages, VoiceAction.Toggle(key)) }
        }
        val onSeek = remember(flow, asking, key) {
            { fraction: Float -> onVoiceAction(flow, asking.messages, VoiceAction.Seek(key, fraction)) }
        }
        val onListenOriginal = remember(flow, asking, key) {
            { onVoiceAction(flow, asking.messages, VoiceAction.Original(key)) }
        }
        // Keyed only on flow and key, because editing is a MutableState that is read when the
        // lambda runs, not when it is built.
        val onTypeInstead = remember(flow, key) {
            {
                val binding = flow.transcriptBinding()
                // With no binding the tap does nothing, and any error is left in place; otherwise
                // typing starts from empty words.
                if (binding != null) {
                    flow.setConversationError(null)
                    editing.value = TranscriptEdit(key, typeInstead = true, words = "", binding = binding)
                }
            }
        }
        val onFixTranscript: (() -> Unit)? = if (read != null) {
            // Returns null while this message is already open for editing, so the bubble gets no
            // fix action. Keying on message means the starting words come from the latest message.
            if (editing.value?.messageId == key) null else remember(flow, key, message) {
                {
                    val binding = flow.transcriptBinding()
                    if (binding != null) {
                        flow.setConversationError(null)
                        editing.value = TranscriptEdit(
                            key,
                            typeInstead = false,
                            words = message.transcript?.words() ?: message.text.orEmpty(),
                            binding = binding,
                        )
                    }
                }
            }
        } else null

        VoiceNoteBubble(
            voice,
            onToggle,
            onSeek,
            onListenOriginal,
            onTypeInstead,
            onFixTranscript = onFixTranscript,
        )

        // Edit field for the message being edited; submitting sends the typed words.
        val active = editing.value
        if (active?.messageId == key) {
            val fieldLabel = stringResource(if (active.typeInstead) R.string.aku_type else R.string.vc_fix)
            // Keyed only on flow, so the lambda reads editing.value when it is submitted rather
            // than capturing active.
            val submitEdit = remember(flow) {
                { text: String ->
                    val current = editing.value
                    // Drops a submit while one is already sending (for example a second tap) or
                    // when the binding is no longer current.
                    if (current != null && !current.sending && flow.transcriptBindingCurrent(current.binding)) {
                        // When submit returns null the edit stays as it is and nothing is sent.
                        val submitted = current.submit(text)
                        if (submitted != null) {
                            editing.value = submitted
                            val posted = submitted.postWords
                            val id = submitted.postId
                            // Clears the field only if editing.value is still this exact submitted
                            // edit. A later edit or a reset made in the meantime is not wiped.
                            val done = {
                                if (
                                    editing.value == submitted &&
                                    flow.transcriptBindingCurrent(submitted.binding)
                                ) {
                                    editing.value = null
                                }
                            }
                            // On failure the edit stays open with its words and sending set back
                            // to false, so the field can be submitted again.
                            val fail = {
                                if (
                                    editing.value == submitted &&
                                    flow.transcriptBindingCurrent(submitted.binding)
                                ) {
                                    editing.value = submitted.copy(sending = false)
                                }
                            }
                            // Typing instead sends the replacement at once. A fix first goes
                            // through fixTranscript, which gets the fix lambda as a further
                            // callback.
                            if (current.typeInstead) {
                                flow.sendTranscriptReplacement(
                                    submitted.binding,
                                    posted!!,
                                    id!!,
                                    done,
                                    fail,
                                )
                            } else {
                                // fix sends the same replacement, but only under the same
                                // same-edit and current-binding guard.
                                val fix = {
                                    if (
                                        editing.value == submitted &&
                                        flow.transcriptBindingCurrent(submitted.binding)
                                    ) {
                                        flow.sendTranscriptReplacement(
                                            submitted.binding,
                                            posted!!,
                                            id!!,
                                            done,
                                            fail,
                                        )
                                    }
                                }
                                flow.fixTranscript(
                                    submitted.messageId,
                                    posted!!,
                                    submitted.binding,
                                    done,
                                    fix,
                                    fail,
                                )
                            }
                        }
                    }
                }
            }
            // The field shows the active edit's words and sending flag; submitEdit reads the
            // newest state itself.
            QuestionAnswerField(
                fieldLabel,
                submitEdit,
                Modifier.fillMaxWidth(),
                "aku-transcript",
                active?.words ?: "",
                false,
                active?.sending ?: false,
            )
        }
        // The error is shown only under the item being edited, and only when it is not blank.
        if (editing.value?.messageId == key && !editError.isNullOrBlank()) {
            BodyText(editError)
        }
    }
}
