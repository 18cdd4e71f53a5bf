/*
 * Draws two stateless Compose overlays: every value they show comes in as a parameter, and every
 * user action goes back out through a callback, so the text, the attachment list and the reading
 * flag all live with the caller. Both place a Sheet at the bottom of a full-screen scrim, and
 * tapping the scrim calls onDismiss. The composer reports attachment removal by list position, so
 * the caller's list order must match the indices it receives. The chooser reports each picked
 * source through its own callback and keeps no state of its own.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import om.tikram.app.R
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.Sheet
import om.tikram.app.design.BodyText
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramShapes
import om.tikram.app.design.TikramSizes
import om.tikram.app.design.TikramType
import om.tikram.app.design.getCardLow
import om.tikram.app.design.getInk
import om.tikram.app.design.getInk2
import om.tikram.app.design.getInk3

/*
 *  AttachSheets — the composer and attachment sheets.
 *
 *   • [ComposerSheetContent] draws a text field, removable attachment rows, then
 *     Send and an optional add-attachment control.
 *   • [AttachChooserSheet] is the small chooser that offers photo / video /
 *     gallery sources when the user adds an attachment.
 */

// ─── Composer ─────────────────────────────────────────────────────────────────

/**
 * The composer drawn over a full-screen scrim: a multi-line text field, removable
 * attachment rows, then Send and the add-attachment control.
 *
 * Send is enabled only when [sendEnabled], not [reading], and there is an attachment
 * or (with [allowTextOnlySend]) non-blank text. When Send is disabled,
 * [sendDisabledHint] says why. [canAdd] false disables the add control.
 */
@Composable
fun ComposerSheetContent(
    text: String,
    onText: (String) -> Unit,
    attachments: List<AttachmentUi>,
    onRemoveAttachment: (Int) -> Unit,
    onSend: () -> Unit,
    onAttach: () -> Unit,
    onDismiss: () -> Unit,
    reading: Boolean = false,       // a picked file is being read
    canAdd: Boolean = true,         // false disables the add control
    allowTextOnlySend: Boolean = true,
    allowAttachments: Boolean = true,
    sendEnabled: Boolean = true,
    sendDisabledHint: String? = null,
) {
    val c = LocalTikramColors.current
    // Modifier order matters: background and clickable come before imePadding, so the dimmed,
    // tappable area still covers the whole screen, including the strip behind the keyboard, while
    // only the content is pushed up.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c.scrim)
            .clickable { onDismiss() }   // scrim
            .imePadding(),               // lift the sheet above the keyboard
        contentAlignment = Alignment.BottomCenter,
    ) {
        Sheet(
            modifier = Modifier.clickable(enabled = false) {},
        ) {

            // The field is controlled: it shows text and reports edits through onText, so what the
            // user types appears only after the caller passes the new value back in.
            Field(
                label = stringResource(R.string.mf_control_keyboard),
                value = text,
                onValueChange = onText,
                ph = stringResource(R.string.akd_field),
                multiline = true,
            )

            // Attachment rows, each with its own remove control.
            attachments.forEachIndexed { i, a ->
                AttachmentRow(ui = a, onRemove = { onRemoveAttachment(i) },
                    modifier = Modifier.padding(top = 10.dp))
            }
            // Shown while a picked file is being read.
            if (reading) {
                // Shown for as long as reading is true; the same flag also disables both Send and
                // the add control further down.
                BodyText(
                    text = stringResource(R.string.flow_attach_reading),
                    modifier = Modifier.padding(top = 8.dp),
                    small = true,
                )
            }
            // Why Send is blocked.
            if (!sendEnabled && !sendDisabledHint.isNullOrBlank()) {
                // The isNullOrBlank check smart-casts sendDisabledHint to String here, and a blank
                // hint is never shown. The hint depends only on sendEnabled, so when Send is off
                // for another reason, such as reading or having nothing to send, no hint appears.
                BodyText(
                    text = sendDisabledHint,
                    modifier = Modifier.padding(top = 2.dp),
                    small = true,
                )
            }

            Spacer(Modifier.height(12.dp))
            // Example: with sendEnabled true, reading false, no attachments and text made only of
            // spaces, isNotBlank fails, so Send stays disabled even with allowTextOnlySend true.
            // Adding one attachment enables it whatever the text is, and with allowTextOnlySend
            // false, text alone never enables it.
            PrimaryButton(
                label = stringResource(R.string.jbr_cta),
                onClick = onSend,
                enabled = sendEnabled && (attachments.isNotEmpty() ||
                    (allowTextOnlySend && text.isNotBlank())) && !reading,
                leadingIcon = IconName.send,
                fullWidth = true,
            )

            // Add-attachment control; disabled while reading or when no more can be added.
            if (allowAttachments) {
                // When allowAttachments is false the control is left out entirely, not merely
                // disabled. canAdd is the caller's limit check, since this function never counts
                // attachments itself.
                GhostButton(
                    text = stringResource(R.string.flow_attach_add),
                    onClick = onAttach,
                    leadingIcon = IconName.camera,
                    enabled = !reading && canAdd,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** One attached photo / video row with a remove control. */
@Composable
private fun AttachmentRow(
    ui: AttachmentUi,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalTikramColors.current
    // The row is at least TikramSizes.touchMin tall, with a pill-shaped chip background from
    // TikramShapes.full, and it sets padding only at the start.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = TikramSizes.touchMin)
            .background(c.chip, RoundedCornerShape(TikramShapes.full))
            .padding(start = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon follows ui.video alone: true shows the video icon, and false shows the camera
        // icon.
        TikramIcon(if (ui.video) IconName.video else IconName.camera, c.primary, 20.dp)
        Column(modifier = Modifier.weight(1f).padding(vertical = 6.dp)) {
            TikramText(ui.label, style = TikramType.titleSmall, color = getInk(c))
            // The second line is dropped entirely when detail is null. The call below relies on
            // Kotlin smart-casting ui.detail to non-null after this check.
            if (ui.detail != null) {
                TikramText(ui.detail, style = TikramType.bodySmall, color = getInk2(c))
            }
        }
        // Only this button calls onRemove; the row itself has no click handler.
        IconButton(
            icon = IconName.close,
            contentDescription = stringResource(R.string.flow_attach_remove),
            onClick = onRemove,
            tint = getInk2(c),
        )
    }
}

// ─── Attachment chooser ───────────────────────────────────────────────────────

/**
 * Small bottom chooser opened from the add-attachment control: camera photo, camera
 * video and gallery. The video row is shown only when [allowVideo] is true and
 * [onRecordVideo] is given; otherwise only photo + gallery.
 */
@Composable
fun AttachChooserSheet(
    onTakePhoto: () -> Unit,
    onRecordVideo: (() -> Unit)? = null,
    onGallery: () -> Unit,
    onDismiss: () -> Unit,
    allowVideo: Boolean = true,
    title: String? = null,
    gallerySub: String? = null,
    modifier: Modifier = Modifier,
) {
    // Unlike the composer, this scrim ends in statusBarsPadding plus 48dp of top padding instead
    // of imePadding. The dim background still fills the screen, but the sheet can never extend
    // into the status bar or the 48dp strip below it.
    val c = LocalTikramColors.current
    // Full-screen scrim; tapping it dismisses the chooser.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(c.scrim)
            .clickable { onDismiss() }
            .statusBarsPadding()
            .padding(top = 48.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Sheet(modifier = Modifier.clickable(enabled = false) {}, topCornerSize = 18.dp) {
            // weight(1f) on the title takes all the width Cancel leaves, which pushes Cancel to
            // the end. Cancel calls the same onDismiss as the scrim.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // A title from the caller replaces the default string; null keeps the default.
                TikramText(title ?: stringResource(R.string.flow_attach_title),
                    style = TikramType.headlineSmall, color = getInk(c), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                GhostButton(text = stringResource(R.string.flow_attach_cancel), onClick = onDismiss)
            }
            // Two-line option tiles; callers may pass their own [title] and gallery line.
            Column(modifier = Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each option takes a container and text colour pair from one c.category entry, so
                // its tile background and icon tint come from the same entry.
                AttachOption(IconName.camera, c.category.ac.container, c.category.ac.text,
                    stringResource(R.string.flow_attach_photo), stringResource(R.string.flow_attach_photo_sub),
                    onClick = onTakePhoto)
                // Both conditions must hold: with onRecordVideo null the row is hidden even when
                // allowVideo is true. The null check also smart-casts onRecordVideo so it can be
                // passed as onClick.
                if (allowVideo && onRecordVideo != null) {
                    AttachOption(IconName.video, c.category.paint.container, c.category.paint.text,
                        stringResource(R.string.flow_attach_video), stringResource(R.string.flow_attach_video_sub),
                        onClick = onRecordVideo)
                }
                // gallerySub overrides only the second line; the gallery title always comes from
                // resources.
                AttachOption(IconName.image, c.category.elec.container, c.category.elec.text,
                    stringResource(R.string.flow_attach_gallery),
                    gallerySub ?: stringResource(R.string.flow_attach_gallery_sub), onClick = onGallery)
            }
            // Privacy note under the options.
            Row(modifier = Modifier.padding(start = 4.dp, top = 14.dp, end = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // The row aligns to the top, so the 1dp top padding nudges the 16dp icon down
                // toward the first text line.
                TikramIcon(IconName.shield, getInk3(c), 16.dp, modifier = Modifier.padding(top = 1.dp))
                TikramText(stringResource(R.string.flow_attach_privacy), style = TikramType.bodySmall, color = getInk3(c))
            }
        }
    }
}

/**
 * One pick row of the attach chooser: a 44dp icon tile, a title / second line and a
 * chevron. The whole row is one button.
 */
@Composable
private fun AttachOption(
    icon: IconName,
    tile: Color,
    tint: Color,
    title: String,
    sub: String,
    onClick: () -> Unit,
) {
    val c = LocalTikramColors.current
    // Order matters: clip comes before background and clickable so both the fill and the press
    // indication keep the rounded shape. Padding comes last, so the whole area of at least 64dp,
    // padding included, responds to taps. The row's contentDescription is the title alone.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(RoundedCornerShape(TikramShapes.large))
            .background(getCardLow(c))
            .semantics { contentDescription = title }
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 44dp tile centres a 24dp icon, which leaves 10dp on every side.
        Box(
            modifier = Modifier.size(44.dp)
                .background(tile, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            TikramIcon(icon, tint, 24.dp)
        }
        // weight(1f) gives the text whatever width remains after the 44dp tile, the 22dp chevron
        // and two 12dp gaps.
        Column(modifier = Modifier.weight(1f)) {
            TikramText(title, style = TikramType.titleLarge, color = getInk(c),
                fontWeight = FontWeight.SemiBold)
            TikramText(sub, style = TikramType.bodyMedium, color = getInk2(c))
        }
        // The chevron is drawn only as an icon; taps are handled by the row's own clickable.
        TikramIcon(IconName.chevronRight, getInk2(c), 22.dp)
    }
}
