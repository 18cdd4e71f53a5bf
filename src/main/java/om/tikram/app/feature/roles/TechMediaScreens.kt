/*
 * Shows a dimmed full-screen backdrop with a bottom sheet where a technician gathers media in one
 * of two modes: a before/after attachment pair for a visit, or a written finding with up to six
 * evidence attachments for a change request. Media from rememberMediaCapture arrives in its
 * onBatch callback, which either fills the slot chosen by the last tap or appends to the evidence
 * list. A separate chooser sheet, shown while the chooser flag is set, starts a photo, a video or
 * a gallery pick. The send buttons check completeness here and report gaps through onMissing
 * instead of calling the send callbacks.
 */
package om.tikram.app.feature.roles

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.Sheet
import om.tikram.app.design.TonalButton
import om.tikram.app.feature.ask.AttachChooserSheet
import om.tikram.app.flow.rememberMediaCapture
import om.tikram.app.media.Attachment
import om.tikram.app.media.AttachmentProblem

/**
 * The media sheet a technician opens to send the visit's before/after pair or
 * to request a change with a written finding plus evidence photos.
 * [onSendVisit] fires with the complete pair; [onSendChange] fires with the
 * trimmed finding and the collected photos.
 */
@Composable
fun TechMediaSheet(
    mode: TechMediaMode,
    busy: Boolean,
    onDismiss: () -> Unit,
    onProblem: (AttachmentProblem) -> Unit,
    onMissing: (Int) -> Unit,
    onSendVisit: (before: Attachment, after: Attachment) -> Unit,
    onSendChange: (description: String, photos: List<Attachment>) -> Unit,
    initialFinding: String = "",
    onDraftChanged: () -> Unit = {},
) {
    val colors = LocalTikramColors.current
    var before by remember { mutableStateOf<Attachment?>(null) }
    var after by remember { mutableStateOf<Attachment?>(null) }
    // Evidence list for change mode; each change builds a new list so that assigning it triggers
    // recomposition.
    var shots by remember { mutableStateOf(listOf<Attachment>()) }
    // Seeded once from initialFinding, because remember has no key, so a later initialFinding does
    // not overwrite what was typed.
    var finding by remember { mutableStateOf(initialFinding) }
    // Set through onReading while capture is processing media; it disables the slot, add and send
    // buttons and shows the reading notice.
    var reading by remember { mutableStateOf(false) }
    var chooser by remember { mutableStateOf(false) }
    // Which slot the next capture fills — a tap on "Before" vs "After".
    var slot by remember { mutableStateOf(Slot.Before) }

    val capture = rememberMediaCapture(
        onBatch = { ready, problem ->
            if (mode == TechMediaMode.Visit) {
                // Visit mode keeps only the first item of a batch, and the current slot decides
                // whether it replaces before or after.
                ready.firstOrNull()?.let {
                    if (slot == Slot.Before) before = it else after = it
                    onDraftChanged()
                }
            } else {
                // Multi-photo evidence for a change request, capped at six.
                val room = (6 - shots.size).coerceAtLeast(0)
                // The draft is flagged whenever the batch has items, even when room is 0 and
                // nothing gets appended.
                if (ready.isNotEmpty()) onDraftChanged()
                shots = shots + ready.take(room)
            }
            problem?.let(onProblem)
        },
        onMissing = onMissing,
        onReading = { reading = it },
    )
    // Back closes the chooser first when it is open, and only otherwise dismisses the whole sheet.
    BackHandler { if (chooser) chooser = false else onDismiss() }

    // A tap on the backdrop dismisses unless busy; null interaction source and indication mean the
    // backdrop shows no press feedback.
    Box(
        Modifier.fillMaxSize().background(colors.scrim).clickable(interactionSource = null, indication = null) { if (!busy) onDismiss() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Sheet(Modifier.clickable(enabled = false) {}) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                BodyText(
                    stringResource(
                        if (mode == TechMediaMode.Visit) R.string.rt_media_before_after
                        else R.string.rt_media_change,
                    ),
                    Modifier.weight(1f),
                    bold = true,
                )
                GhostButton(stringResource(R.string.flow_attach_cancel), { if (!busy) onDismiss() })
            }
            if (mode == TechMediaMode.Visit) {
                // A slot tap records which slot the next capture fills before opening the chooser;
                // capturing again replaces that slot's attachment.
                SlotRow(stringResource(R.string.jbd_before), before, !reading && !busy) { slot = Slot.Before; chooser = true }
                SlotRow(stringResource(R.string.jbd_after), after, !reading && !busy) { slot = Slot.After; chooser = true }
                if (reading) BodyText(stringResource(R.string.flow_attach_reading), muted = true)
                // Before and after are read into locals so that the null checks smart-cast; if
                // either is missing, only onMissing fires.
                PrimaryButton(
                    stringResource(R.string.rt_media_send_photos),
                    { val b = before; val a = after; if (b != null && a != null) onSendVisit(b, a) else onMissing(R.string.rt_media_need_pair) },
                    enabled = !reading && !busy,
                )
            } else {
                // Every keystroke updates the finding and flags the draft as changed.
                Field(
                    stringResource(R.string.rt_media_finding),
                    finding,
                    { finding = it; onDraftChanged() },
                    placeholder = stringResource(R.string.rt_media_finding),
                )
                shots.forEachIndexed { i, shot ->
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        BodyText(
                            stringResource(if (shot.video) R.string.flow_video_attached else R.string.flow_photo_attached),
                            Modifier.weight(1f),
                        )
                        // Removal is by position, rebuilding the list without index i.
                        GhostButton(stringResource(R.string.flow_attach_remove), { shots = shots.filterIndexed { j, _ -> j != i }; onDraftChanged() }, enabled = !busy)
                    }
                }
                if (reading) BodyText(stringResource(R.string.flow_attach_reading), muted = true)
                BodyText(stringResource(R.string.rt_media_price), muted = true, modifier = Modifier.padding(top = 8.dp))
                TonalButton(
                    stringResource(R.string.flow_attach_add),
                    { chooser = true },
                    enabled = !reading && !busy && shots.size < 6,
                )
                PrimaryButton(
                    stringResource(R.string.rt_media_send_change),
                    {
                        // Sending needs a non-blank finding and at least one attachment; the
                        // finding is trimmed, so "  leak " goes out as "leak".
                        if (finding.isNotBlank() && shots.isNotEmpty()) {
                            onSendChange(finding.trim(), shots)
                        } else {
                            onMissing(R.string.rt_media_need_change)
                        }
                    },
                    enabled = !reading && !busy,
                )
            }
        }
    }
    if (chooser) {
        // Each chooser action first hides the chooser and then starts the capture.
        AttachChooserSheet(
            onTakePhoto = { chooser = false; capture.takePhoto() },
            onRecordVideo = { chooser = false; capture.recordVideo() },
            onGallery = {
                chooser = false
                val rem = if (mode == TechMediaMode.Visit) 1
                    else (6 - shots.size).coerceAtLeast(0)
                capture.pick(rem)
            },
            onDismiss = { chooser = false },
        )
    }
}

/**
 * Tells onBatch which of the two pair fields the next captured item goes into.
 */
private enum class Slot { Before, After }

/**
 * Shows a slot's capture button and, once an attachment is present, a muted line saying whether a
 * photo or a video is attached.
 */
@Composable
private fun SlotRow(label: String, shot: Attachment?, enabled: Boolean, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        TonalButton(label, onClick, enabled = enabled)
        shot?.let {
            BodyText(
                stringResource(if (it.video) R.string.flow_video_attached else R.string.flow_photo_attached),
                muted = true,
            )
        }
    }
}
