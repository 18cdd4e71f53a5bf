/*
 * Lays out a chat's evidence lines as a vertical column of media bubbles. Each photo line goes to
 * DescribePhotoBubble together with the photo and video loaders. Each keyed voice line becomes a
 * voice note bubble whose controls send VoiceAction values tagged with that line's key. The caller
 * holds the editing state, and editingId chooses which single voice line gets an answer field.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.QuestionAnswerField
import om.tikram.app.design.VoiceNoteBubble
import om.tikram.app.design.WritingIndicator
import om.tikram.app.design.emberText

/**
 * The evidence lines. A photo line gets a photo bubble and a voice line a voice note bubble;
 * the voice line being edited gets an answer field right below its bubble. A non-blank edit
 * error is shown after the lines.
 */
@Composable
internal fun UnderstandEvidenceBlock(
    evidence: List<ChatLine>,
    onVoice: (VoiceAction) -> Unit,
    loadPhoto: suspend (PhotoNote) -> ByteArray,
    loadVideo: suspend (PhotoNote) -> ByteArray,
    resolveMediaKind: suspend (String) -> String?,
    editingId: String?,
    editingWords: String?,
    editingTypeInstead: Boolean,
    editingSending: Boolean,
    onFix: (lineKey: String) -> Unit,
    onSendEdit: (String) -> Unit,
    editError: String?,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        evidence.forEach { line ->
            val photo = line.photo
            val voice = line.voice
            // The key ties each line's remembered callbacks to that line when the list changes. A
            // line with no key falls back on its text, so two such lines with the same text get
            // the same key.
            key(line.key ?: line.text) {
                // A line that has both a photo and a voice shows only the photo. A voice line with
                // a null key shows nothing, because every voice action needs the key.
                when {
                    photo != null -> DescribePhotoBubble(photo, loadPhoto, loadVideo, resolveMediaKind)
                    voice != null && line.key != null -> {
                        // Offer a fix only for a finished, non-blank transcript that isn't already being edited.
                        val showTranscript = !voice.typeInstead &&
                            voice.writing == WritingIndicator.None &&
                            voice.transcript.isNullOrBlank().not()
                        // Each callback is remembered against onVoice and the line key, so the
                        // same lambda is reused until one of those changes.
                        val onToggle: () -> Unit = remember(onVoice, line.key) { { onVoice(VoiceAction.Toggle(line.key)) } }
                        val onSeek: (Float) -> Unit = remember(onVoice, line.key) { { seconds -> onVoice(VoiceAction.Seek(line.key, seconds)) } }
                        val onOriginal: () -> Unit = remember(onVoice, line.key) { { onVoice(VoiceAction.Original(line.key)) } }
                        val onType: () -> Unit = remember(onVoice, line.key) { { onVoice(VoiceAction.Type(line.key)) } }
                        // For example, if editingId is "a", line "a" gets null here while line "b"
                        // with a finished transcript gets a callback that calls onFix("b").
                        val onFixEdit: (() -> Unit)? = if (!showTranscript || editingId == line.key) null else {
                            remember(onFix, line.key) { { onFix(line.key) } }
                        }
                        VoiceNoteBubble(
                            voice, onToggle, onSeek, onOriginal, onType,
                            onFixEdit = onFixEdit,
                        )
                        // The placeholder follows editingTypeInstead, and editingWords prefills
                        // the field.
                        if (editingId == line.key) {
                            QuestionAnswerField(
                                placeholder = stringResource(
                                    if (editingTypeInstead) R.string.aku_type else R.string.vc_fix,
                                ),
                                onSend = onSendEdit, isLight = false,
                                inputTestTag = "aku-transcript",
                                prefillText = editingWords,
                                sending = editingSending,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }
        // An error that is null or blank adds nothing below the lines.
        if (!editError.isNullOrBlank()) {
            BodyText(editError, color = LocalTikramColors.current.emberText)
        }
    }
}
