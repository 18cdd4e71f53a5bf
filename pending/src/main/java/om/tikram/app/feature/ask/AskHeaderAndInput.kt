/*
 * Builds the Ask screen's chrome as composables: the header, a tagline, the text-and-voice input
 * row, a strip of trending prompts, a retry control for a failed send, and spoken descriptions for
 * chat rows. Colours, shapes and spacing are read from TokensV2 in each composable, so no state is
 * shared between them. Draft text is owned by the caller: each edit goes back through onDraft, and
 * sending happens only through onSend. The mic button skips the caller and posts a fixed string
 * resource to AgentEventBus.voice.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.GhostButton
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.emberText

// ===== Agent steps & the manual agent ======================================================

/** A play-by-play [steps] line shown under a [AskMsg.TypingThinking] indicator. */
private data class ThinkingStep(val label: String, val done: Boolean)

/** A calm-panel reply as an [AskMsg.AskAuntie] row, stamped with a label. */
private fun AgentReply.asAskMsg(label: String): AskMsg.AskAuntie =
    AskMsg.AskAuntie(
        label = label,
        body = body,
        honesty = honesty,
        sources = sources,
        doneLabel = doneLabel,
        status = status,
    )

// ===== Composables =========================================================================

/** Sticky full-bleed header — marmalade mark (manual, no model), emoji + Auntie + status line. */
@Composable
private fun AskHeader(onNav: () -> Unit, modifier: Modifier = Modifier) {
    /**
     * Colours and scope shapes come from the shared token set; the row's background is clipped to
     * the scope's large shape.
     */
    val c = TokensV2.colors
    val scope = TokensV2.scope
    Row(
        modifier = modifier.fillMaxWidth().background(c.bg, scope.shape.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge carries the Ask scope with the status string as its subtitle.
        ScopeBadge(
            AskScope,
            subtitle = stringResource(R.string.ask_header_status),
        )
        // The weighted spacer takes all leftover width, which pushes the nav button to the far
        // end.
        Spacer(modifier = Modifier.weight(1f))
        // Tapping the button only calls onNav; the header keeps no state of its own.
        TkGhostButton(
            stringResource(R.string.nav_label_ask),
            onClick = onNav,
        )
    }
}

/** A playful attention-getter line. Alias `PlayfulTagline`. */
@Composable
private fun PlayfulTagline(line: String, modifier: Modifier = Modifier) {
    // The line is shown exactly as passed, in label style with soft ink.
    Text(
        line,
        style = TikramTextStyles.label,
        color = TokensV2.colors.inkSoft,
        modifier = modifier,
    )
}

/** Input row — rement textarea + mic button + send CTA. isV2 white glass → rement. */
@Composable
private fun AskInputRow(
    draft: String,
    onDraft: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = TokensV2.colors
    val scope = TokensV2.scope
    val sp = TokensV2.spacing
    // The one medium shape is used to clip and border the field, the mic and the send button, so
    // their corners match.
    val shape = scope.shapeMd
    // Only the trimmed draft decides this: "   " gives false and " hi " gives true. While it is
    // false, the send button is drawn at half alpha and its click is disabled.
    val canSend = draft.trim().isNotEmpty()
    // This is resolved during composition because stringResource is composable and cannot be
    // called inside the non-composable click lambda below.
    val voiceTranscript = stringResource(R.string.churchill_drift)

    // The text field takes the weighted width, the mic has a fixed 88dp width, and the send button
    // is as wide as its padding and label.
    Row(modifier = modifier.fillMaxWidth()) {
        // Glass rement field.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(shape)
                .background(c.glass)
                .border(1.dp, c.borderMd, shape)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder test uses the raw draft and not the trimmed one, so a draft of only
            // spaces hides the placeholder while send stays disabled.
            BasicTextField(
                value = draft,
                onValueChange = onDraft,
                singleLine = true,
                textStyle = TikramTextStyles.body.copy(color = c.ink),
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner ->
                    if (draft.isEmpty()) {
                        // The placeholder is drawn before inner(), so the cursor and text field
                        // layer on top of it.
                        Text(
                            stringResource(R.string.ask_input_placeholder),
                            style = TikramTextStyles.body,
                            color = c.inkMuted,
                        )
                    }
                    inner()
                },
            )
        }

        // The gap is the extra-small spacing step, repeated between mic and send.
        Spacer(modifier = Modifier.width(sp.xs))

        // Mic — whisper voice input → the SAME transcribed event as text.
        Box(
            modifier = Modifier
                .height(40.dp)
                .width(88.dp)
                .clip(shape)
                .background(c.glassMd)
                .border(1.dp, c.glassBorder, shape)
                .semantics { contentDescription = "whisper voice input" }
                .clickable { AgentEventBus.voice(voiceTranscript) },
            contentAlignment = Alignment.Center,
        ) {
            // The mic label is an emoji prefix joined to the voice string resource.
            Text(
                "🎙 " + stringResource(R.string.btn_voice),
                style = TikramTextStyles.label,
                color = c.ink,
            )
        }

        // The same extra-small gap separates the mic from the send button.
        Spacer(modifier = Modifier.width(sp.xs))

        // Send CTA.
        Box(
            modifier = Modifier
                .height(40.dp)
                .alpha(if (canSend) 1f else 0.5f)
                .clip(shape)
                .background(c.terracotta)
                .clickable(enabled = canSend, onClick = onSend)
                .shadow(elevation = 4.dp, style = AccentEdgeShadow, clip = false)
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label keeps full ink; the alpha on the box dims the whole button when sending is
            // disabled.
            Text(
                stringResource(R.string.ask_input_send),
                style = TikramTextStyles.label,
                color = c.ink,
            )
        }
    }
}

/** The "what people are asking" strip — terracotta "heard everywhere" + plain trending chips. */
@Composable
private fun TrendingStrip(modifier: Modifier = Modifier) {
    // The strip is clipped and bordered with the large scope shape, and its chips use the medium
    // one.
    val c = TokensV2.colors
    val scope = TokensV2.scope
    val sp = TokensV2.spacing
    val shape = scope.shapeLg

    // Children are spaced by the extra-small step; the weighted heading fills the width that the
    // three chips leave over.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.glass)
            .border(1.dp, c.borderSubtle, shape)
            .padding(sp.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sp.xs, Alignment.CenterHorizontally),
    ) {
        // The heading is tinted terracotta to set it apart from the soft-ink chips.
        Text(
            "✨ " + stringResource(R.string.ask_trending_heard),
            style = TikramTextStyles.label,
            color = c.terracotta,
            modifier = Modifier.weight(1f),
        )
        // The three chips are fixed string resources drawn as plain Text with no click handler, so
        // tapping one does nothing.
        listOf(
            R.string.ask_trending_1,
            R.string.ask_trending_2,
            R.string.ask_trending_3,
        ).forEach { res ->
            Text(
                stringResource(res),
                style = TikramTextStyles.label,
                color = c.inkSoft,
                modifier = Modifier
                    .clip(scope.shapeMd)
                    .background(c.bg)
                    .border(1.dp, HairlineBorder, scope.shapeMd)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

/** "Failed send" retry — a quiet ghost Button; tapping resends the referenced question. */
@Composable
internal fun FailedSend(clientMessageId: String?, onRetry: (String) -> Unit) {
    // A null id returns before anything is emitted, so no retry control appears.
    val id = clientMessageId ?: return
    // CenterEnd places the ghost button at the trailing edge of the full-width box.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        // The ink comes from LocalTikramColors rather than TokensV2, and a tap passes the captured
        // id to onRetry.
        GhostButton(
            label = stringResource(R.string.mf_retry),
            onClick = { onRetry(id) },
            ink = LocalTikramColors.current.emberText,
        )
    }
}

/** A11y — announce each chat message (user + auntie) + the trust payload in order. */
private fun Modifier.askMessageSemantics(msg: AskMsg): Modifier = semantics {
    // The description is chosen by message kind, so a screen reader reads a row as one sentence
    // instead of reading its child nodes.
    contentDescription = when (msg) {
        is AskMsg.User -> "Asker: ${msg.text}"
        is AskMsg.AskAuntie -> {
            // The prefix joins messageLabel, the row's own label and calmMarker, with a middle dot
            // before the marker.
            val who = "$messageLabel ${msg.label} · $calmMarker"
            // Source names are joined with ", ", so sources named A and B give "A, B".
            val cited = msg.sources.joinToString(", ") { it.name }
            // With no sources the part is empty; otherwise the list above becomes " Sources: A,
            // B." and goes after the body.
            val srcPart = if (cited.isEmpty()) {
                ""
            } else {
                " Sources: $cited."
            }
            // A null honesty drops this part; a value such as "likely" becomes " Honesty: likely."
            // and is read before the body.
            val hPart = msg.honesty?.let { " Honesty: $it." } ?: ""
            "$who $hPart ${msg.body}$srcPart"
        }
        is AskMsg.TypingThinking ->
            "Auntie is thinking. ${msg.steps.joinToString(", ") { it.label }}."
        is AskMsg.FailedSend -> "Send failed. Retrying."
    }
}

/** The spec row's label + hyperlink for a help action. */
private data class HelpAction(val labelRes: Int, val link: String)
