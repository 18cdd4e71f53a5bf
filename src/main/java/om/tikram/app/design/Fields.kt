/*
 * Draws the input controls for forms and for an interview flow. Field and QuestionAnswerField both
 * stack a grey placeholder under the input in one Box, and show it only while the text is empty.
 * OtpBoxes takes digits through a single BasicTextField and draws them as separate boxes.
 * RadioGroup gives OptionCard items one selectable-group parent. QuestionCard builds on these
 * pieces: it shows multi-choice chips with a send button, single-choice chips, or a
 * QuestionAnswerField for free text, picked by its answer mode. The caller owns every shown value
 * except the answer field's draft text and the card's multi-choice picks, which are held locally
 * until sent.
 */
package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import om.tikram.app.R

/**
 * A labelled text field. [onValueChange] and [onChange] name the same callback, [placeholder]
 * and [ph] the same hint. [multiline] grows the field over several lines; [uppercase] turns what
 * is typed into capitals; an [error] shows under the field and edges it in the error colour.
 */
@Composable
fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    multiline: Boolean = false,
    singleLine: Boolean = !multiline,
    error: String? = null,
    uppercase: Boolean = false,
    onChange: (String) -> Unit = onValueChange,
    ph: String? = placeholder,
) {
    val c = LocalTikramColors.current
    val shape = RoundedCornerShape(TikramShapes.field)
    // Typed text takes the theme's ink colour on the shared text style, so it matches the other
    // text around it.
    val style = TikramTextStyle.copy(color = c.ink)
    // Characters capitalisation is only a hint to the keyboard. The uppercase is actually enforced
    // by the change wrapper below.
    val keyboard = KeyboardOptions(
        capitalization = if (uppercase) KeyboardCapitalization.Characters else KeyboardCapitalization.None,
        keyboardType = keyboardType,
    )
    // Every edit is passed upper-cased when uppercase is set, so "ab1" reaches onChange as "AB1".
    // The shown text is always the caller's value, so the caller must store and pass back what it
    // receives.
    val change: (String) -> Unit = { onChange(if (uppercase) it.uppercase() else it) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TikramText(label, TikramType.labelLarge, color = c.ink2)
        // The Box layers the placeholder behind the input. The border turns to the error colour
        // whenever an error string is given, and the label becomes the content description.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = TikramSizes.field)
                .alpha(if (enabled) 1f else 0.6f)
                .background(c.surfaceContainerLowest, shape)
                .border(1.dp, if (error != null) c.error else c.line2, shape)
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder is drawn before the input so typed text lands over it. It appears
            // only while the value is empty.
            if (value.isEmpty() && ph != null) TikramText(ph, TikramType.bodyLarge, color = c.ink3)
            // singleLine defaults to the opposite of multiline. If a caller passes singleLine =
            // true explicitly, the single-line branch wins even with multiline set.
            if (singleLine) {
                BasicTextField(
                    value,
                    change,
                    Modifier.fillMaxWidth(),
                    enabled = enabled,
                    textStyle = style,
                    keyboardOptions = keyboard,
                    singleLine = true,
                    cursorBrush = SolidColor(c.primary),
                )
            } else {
                // The multi-line case hands the same change wrapper, style and keyboard options to
                // GrowingField.
                GrowingField(value, change, enabled = enabled, textStyle = style, keyboardOptions = keyboard)
            }
        }
        // The message sits under the box, in the same error colour as the border.
        if (error != null) TikramText(error, TikramType.bodySmall, color = c.error)
    }
}

/**
 * One box per digit of a [length]-digit code, typed through one hidden field. [error] edges the
 * boxes in the error colour; [autoFocus] opens the keyboard on entry.
 */
@Composable
fun OtpBoxes(
    digits: String,
    onDigits: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: Boolean = false,
    autoFocus: Boolean = false,
    length: Int = 6,
) {
    val c = LocalTikramColors.current
    // The requester is remembered so that the same instance stays attached to the field across
    // recompositions.
    val focus = remember { FocusRequester() }
    // The effect is keyed on Unit, so focus is requested once when it enters composition, not on
    // every recomposition.
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
    // Each edit is passed through westernDigits, then reduced to digit characters and cut to
    // length. With length 6, typing "12a345678" reaches onDigits as "123456".
    BasicTextField(
        digits,
        { typed -> onDigits(westernDigits(typed).filter(Char::isDigit).take(length)) },
        modifier.focusRequester(focus),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        decorationBox = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), modifier = Modifier.fillMaxWidth()) {
                // One box is drawn per position. The box at index digits.length is the next one to
                // fill, and it gets a 2 dp edge. With "123" typed, box 3 is marked. Once all boxes
                // are full, no index matches, so no box is marked.
                for (i in 0 until length) {
                    val shape = RoundedCornerShape(TikramShapes.small)
                    val edge = when {
                        // The error colour overrides the next-slot colour. The next-slot box still
                        // keeps its 2 dp width.
                        error -> c.error
                        i == digits.length -> c.primary
                        else -> c.line2
                    }
                    Box(
                        Modifier
                            .size(width = 44.dp, height = 52.dp)
                            .background(c.surfaceContainerLowest, shape)
                            .border(if (i == digits.length) 2.dp else 1.dp, edge, shape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Positions past the typed digits read as null and show an empty string.
                        NumText(digits.getOrNull(i)?.toString().orEmpty(), spec = TikramType.numMedium, color = c.ink)
                    }
                }
            }
        },
    )
}

/** A titled group of choices, announced as one radio group. */
@Composable
fun RadioGroup(label: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth()) {
        TikramText(label, TikramType.labelLarge, Modifier.padding(bottom = 8.dp), LocalTikramColors.current.ink2)
        // Only the choices are grouped as selectable, so the label above them is not announced as
        // part of the radio group.
        Column(Modifier.selectableGroup(), content = content)
    }
}

/** A selectable choice card: radio mark, optional [icon], the [text] and an optional [sub] line. */
@Composable
fun OptionCard(
    text: String,
    sub: String? = null,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: IconName? = null,
    enabled: Boolean = true,
) {
    val c = LocalTikramColors.current
    // The selectable modifier is passed in as the card's modifier, so the whole card is the radio
    // target. The border colour is never null, so every option has an edge: 2 dp primary when
    // selected, 1 dp hairline otherwise.
    TikramCard(
        modifier
            .fillMaxWidth()
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
        borderColor = if (selected) c.primary else c.line2,
        borderWidth = if (selected) 2.dp else 1.dp,
        padding = 14.dp,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The border is drawn at the full 22 dp, then the 5 dp padding insets the fill. This
            // leaves a 12 dp inner dot that is primary when selected and card-coloured otherwise.
            Box(
                Modifier
                    .size(22.dp)
                    .border(2.dp, if (selected) c.primary else c.outline, CircleShape)
                    .padding(5.dp)
                    .background(if (selected) c.primary else c.card, CircleShape),
            )
            if (icon != null) TikramIcon(icon, c.primary, 22.dp)
            Column(Modifier.weight(1f)) {
                // Disabling dims only the title. The sub line keeps its secondary colour.
                TikramText(text, TikramType.titleMedium, color = if (enabled) c.ink else c.ink3)
                if (sub != null) TikramText(sub, TikramType.bodySmall, color = c.ink2)
            }
        }
    }
}

/**
 * A one-line answer field with its send button. It opens with any [prefillText]; [sending] holds it
 * while the answer goes out. [inputTestTag] tags the input; [isLight] sets it on the card colour
 * rather than the field colour.
 */
@Composable
fun QuestionAnswerField(
    placeholder: String,
    onSend: (String) -> Unit,
    modifier: Modifier = Modifier,
    inputTestTag: String? = null,
    prefillText: String? = null,
    isLight: Boolean = true,
    sending: Boolean = false,
) {
    val c = LocalTikramColors.current
    // The draft survives recreation through saved state. A different prefillText resets it, and
    // null starts it empty.
    var text by rememberSaveable(prefillText) { mutableStateOf(prefillText.orEmpty()) }
    val shape = RoundedCornerShape(TikramShapes.field)
    Row(
        modifier
            .heightIn(min = TikramSizes.composerField)
            .background(if (isLight) c.card else c.surfaceContainerLowest, shape)
            .border(1.dp, c.line2, shape)
            .padding(start = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the input all the width the send button leaves.
        Box(Modifier.weight(1f).padding(vertical = 10.dp), contentAlignment = Alignment.CenterStart) {
            if (text.isEmpty()) TikramText(placeholder, TikramType.bodyLarge, color = c.ink3)
            // The input grows from one to four lines and is locked while sending.
            GrowingField(
                text,
                { text = it },
                if (inputTestTag != null) Modifier.testTag(inputTestTag) else Modifier,
                enabled = !sending,
                minLines = 1,
                maxLines = 4,
                textStyle = TikramTextStyle.copy(color = c.ink),
            )
        }
        // Send is enabled only when not sending and the draft is not blank, and it passes the
        // trimmed draft. The draft is not cleared here after sending.
        IconButton(
            IconName.send,
            stringResource(R.string.ask_input_send),
            { onSend(text.trim()) },
            tint = c.primary,
            enabled = !sending && text.isNotBlank(),
        )
    }
}

/**
 * One interview question. [text] ([prompt]) is the question and [why] the reason it is asked;
 * an answered question shows its [answer]. While it is the open question ([QuestionState.Now])
 * and not [answerLocked], it takes an answer in its [answerMode] ([closed] marks a closed-ended one:
 * yes/no, a number, a date): "single" taps
 * one of [options] ([chips]) into [onAnswer]; "multi" collects option codes ([optionCodeList] /
 * [chipCodes], else [optionCodes]) and sends them to [onAnswerMulti] ([onAnswerChips]); free
 * text goes through [onAnswerText], with the mic when [mic] is offered. [dontKnow] offers
 * [onDontKnow]. [safety] draws it in the warning tone; [sameVisitChoices] sits under it.
 */
@Composable
fun QuestionCard(
    text: String = "",
    state: QuestionState,
    modifier: Modifier = Modifier,
    prompt: String = text,
    questionId: String = "",
    answer: String? = null,
    why: String? = null,
    options: List<String> = emptyList(),
    chips: List<String> = options,
    optionCodes: Map<String, String> = emptyMap(),
    chipLabelsByCode: Map<String, String> = emptyMap(),
    optionCodeList: List<String> = emptyList(),
    chipCodes: List<String> = optionCodeList,
    selectedOptionCodes: Set<String> = emptySet(),
    answerMode: String = "single",
    answerPending: Boolean = false,
    answerLocked: Boolean = false,
    closed: Boolean = false,
    canAnswer: Boolean = true,
    chipsEnabled: Boolean = true,
    onAnswer: (String) -> Unit = {},
    onAnswerMulti: (List<String>) -> Unit = {},
    onAnswerChips: (List<String>) -> Unit = onAnswerMulti,
    onAnswerText: (String) -> Unit = onAnswer,
    mic: MicUi? = null,
    onMic: () -> Unit = {},
    examples: List<String> = emptyList(),
    dontKnow: String? = null,
    onDontKnow: () -> Unit = {},
    safety: Boolean = false,
    sameVisitChoices: (@Composable () -> Unit)? = null,
) {
    val c = LocalTikramColors.current
    // open decides whether any answer controls are shown at all. active also requires that no
    // answer is pending and that chips are enabled. So while an answer is pending the controls
    // stay visible but disabled, and the send button spins.
    val open = state == QuestionState.Now && !answerLocked && canAnswer
    val active = open && !answerPending && chipsEnabled
    // A chip's code: its index-aligned code, else the label's code, else the label itself.
    fun code(i: Int, label: String): String =
        chipCodes.getOrNull(i) ?: optionCodes[label] ?: chipLabelsByCode.entries.firstOrNull { it.value == label }?.key ?: label
    // Picks are local until Send. They reset to the caller's selection whenever the question id or
    // that selection changes.
    var picked by remember(questionId, selectedOptionCodes) { mutableStateOf(selectedOptionCodes) }
    // A pending question is faded to 0.6.
    TikramCard(
        modifier.fillMaxWidth().alpha(if (state == QuestionState.Pending) 0.6f else 1f),
        borderColor = when {
            // The safety colour takes precedence over the open question's primary edge.
            safety -> c.ember
            state == QuestionState.Now -> c.primary
            else -> null
        },
        tonal = state == QuestionState.Done,
        spacing = 10.dp,
    ) {
        TikramText(prompt, TikramType.titleMedium, color = c.ink)
        if (why != null) TikramText(why, TikramType.bodySmall, color = c.ink2)
        // A recorded answer is shown only while the question is not open, for example on a done
        // question.
        if (answer != null && !open) Chip(answer, style = ChipStyle.Selected)
        if (open) {
            // Only "multi" and "single" are special. Any other mode gets the free-text field.
            when (answerMode) {
                "multi" -> {
                    ChipRow {
                        chips.forEachIndexed { i, label ->
                            val code = code(i, label)
                            // For chips ["Yes", "No"] with chipCodes ["y"], "Yes" is keyed "y".
                            // "No" falls through to optionCodes, then to the reverse label map,
                            // then to "No" itself. Tapping a chip toggles its code in the local
                            // picks.
                            val on = code in picked
                            Chip(
                                label,
                                style = if (on) ChipStyle.Selected else ChipStyle.Plain,
                                onClick = { picked = if (on) picked - code else picked + code },
                                selectable = true,
                                enabled = active,
                            )
                        }
                    }
                    // The sent codes follow chip order, not tap order. Picking C then A among A,
                    // B, C sends A's code, then C's. Picked codes that match no chip are dropped.
                    PrimaryButton(
                        stringResource(R.string.ask_input_send),
                        { onAnswerChips(chips.indices.map { code(it, chips[it]) }.filter { it in picked }) },
                        enabled = active && picked.isNotEmpty(),
                        loading = answerPending,
                        icon = IconName.send,
                    )
                }
                "single" -> ChipRow {
                    // Single choice sends the chip's label, not its code, straight to onAnswer.
                    chips.forEach { label -> Chip(label, onClick = { onAnswer(label) }, enabled = active) }
                }
                else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The first example serves as the placeholder, or a fallback string when there
                    // are none. The field locks itself while the answer is pending.
                    QuestionAnswerField(
                        examples.firstOrNull() ?: stringResource(R.string.vc_fieldLabel),
                        onAnswerText,
                        Modifier.weight(1f),
                        sending = answerPending,
                    )
                    // The mic button's spoken label comes from mic.micLabel().
                    if (mic != null) IconButton(IconName.mic, mic.micLabel(), onMic, tint = c.primary)
                }
            }
            // This hint shows only in free-text mode, and it lists the examples after the first.
            // With ["a", "b", "c"], the placeholder is "a" and this line reads "b · c".
            if (examples.size > 1 && answerMode != "single" && answerMode != "multi") {
                TikramText(examples.drop(1).joinToString(" · "), TikramType.bodySmall, color = c.ink3, textAlign = TextAlign.Start)
            }
            // The don't-know button uses the compact touch height and follows the same active gate
            // as the chips.
            if (dontKnow != null) GhostButton(dontKnow, onDontKnow, enabled = active, compact = true)
        }
        // The same-visit slot is drawn in every state, open or not.
        sameVisitChoices?.invoke()
    }
}
