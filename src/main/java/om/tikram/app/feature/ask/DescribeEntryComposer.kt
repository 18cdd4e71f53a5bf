/*
 * Renders the describe-entry step from two inputs: a DescribeEntryUi value and an optional MicUi.
 * It shows the selected problem path, the draft field, a photo summary, the add-photos and voice
 * row, and a start button. Every user action leaves through a callback, and the only state held
 * here is the inner scroll position. The draft field is controlled: it displays entry.draft and
 * sends edits to onDraft, so the caller must pass the new text back in for typing to show up.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import om.tikram.app.design.FeedbackDockKind
import om.tikram.app.design.FeedbackDockSlot
import om.tikram.app.design.FeedbackDockSpec
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.MicUi
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramSizes
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.VoiceMic
import om.tikram.app.design.ink2
import om.tikram.app.design.micLabel
import om.tikram.app.design.recordingState

// Composer for the describe-entry step.
// It lays out the draft field, the photo summary, the add-photos and voice row, and the start button.
@Composable
internal fun DescribeEntryComposer(
    entry: DescribeEntryUi,
    mic: MicUi?,
    onDraft: (String) -> Unit,
    onAddPhotos: () -> Unit,
    onMic: () -> Unit,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The colour set is read once from the composition local and shared by all the text, icons and
    // photo rows below.
    val colors = LocalTikramColors.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The first child is a full-width slot with the fixed footer-strip height, so the problem
        // path always starts below that reserved band.
        FeedbackDockSlot(
            modifier = Modifier
                .fillMaxWidth()
                .height(FeedbackDockSpec.footerStrip),
            kind = FeedbackDockKind.Footer,
        )
        // The path is capped at three lines with an ellipsis so a long path cannot push the draft
        // field and buttons down. The test tag lets UI tests find it.
        TikramText(
            entry.selectedProblem,
            style = TikramType.labelLarge,
            modifier = Modifier.testTag("describe-entry-path"),
            color = colors.ink2,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        // weight(1f, fill = false) lets this middle column shrink to leave room for the start
        // button without growing past its content. The 440 dp cap and verticalScroll make the
        // field, photos and action row scroll inside that space, so the start button stays on
        // screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .heightIn(max = 440.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The prompt is both the label and the content description, so screen readers announce
            // it. When editingEnabled is false the field ignores typing, and its height stays
            // between three and six lines.
            OutlinedTextField(
                value = entry.draft,
                onValueChange = onDraft,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("describe-entry-field")
                    .semantics { contentDescription = entry.prompt },
                enabled = entry.editingEnabled,
                label = { Text(entry.prompt) },
                minLines = 3,
                maxLines = 6,
            )
            // The summary block appears only when photoCount is positive, so zero shows no photo
            // area.
            if (entry.photoCount > 0) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("describe-entry-photos")
                        .semantics { contentDescription = entry.photoCountLabel },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // At most two labelled rows are drawn; if photoLabels holds fewer, take
                    // returns only what exists. Each row carries its own label as a content
                    // description.
                    entry.photoLabels.take(2).forEach { label ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 40.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(colors.card)
                                .semantics { contentDescription = label },
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TikramIcon(
                                name = IconName.image,
                                color = colors.primary,
                                size = 18.dp,
                                modifier = Modifier.padding(start = 10.dp),
                            )
                            TikramText(
                                label,
                                style = TikramType.bodySmall,
                                color = colors.ink2,
                            )
                        }
                    }
                    // The overflow badge comes from photoCount, not from the list size. For
                    // example, photoCount 5 shows two rows and "+3".
                    if (entry.photoCount > 2) {
                        TikramText(
                            "+${entry.photoCount - 2}",
                            style = TikramType.labelLarge,
                            color = colors.ink2,
                        )
                    }
                    // The count label is shown whenever the block is visible, under the rows and
                    // any badge.
                    TikramText(
                        entry.photoCountLabel,
                        style = TikramType.bodySmall,
                        color = colors.ink2,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the button whatever width the mic leaves. It is disabled
                // together with the draft field.
                GhostButton(
                    text = entry.addPhotos,
                    onClick = onAddPhotos,
                    enabled = entry.editingEnabled,
                    icon = IconName.camera,
                    singleLine = true,
                    maxLines = 3,
                    modifier = Modifier.weight(1f),
                )
                // The mic stays visible while voiceBusy is true even if editing is off, so an
                // active voice session can still be reached. Because mic may be null, micLabel and
                // recordingState are called on nullable receivers, and voice and recording are
                // passed as null when there is no mic.
                if (entry.editingEnabled || entry.voiceBusy) {
                    VoiceMic(
                        label = mic.micLabel(),
                        onClick = onMic,
                        size = TikramSizes.micComposer,
                        voice = mic?.voice,
                        recording = mic?.recording,
                        expanded = false,
                        recordingState = mic?.recording.recordingState(),
                        micIconSize = 22.dp,
                    )
                }
            }
        }
        // This button sits outside the scrolling column, so it stays below the scroll area.
        // entry.starting switches it to its loading look, and the minimum height is 56 dp.
        PrimaryButton(
            text = entry.startQuestions,
            onClick = onStart,
            enabled = entry.startEnabled,
            loading = entry.starting,
            maxLines = 3,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .testTag("describe-entry-start"),
        )
    }
}
