/*
 * Holds the small voice surfaces: the microphone ask dialog, three cards (microphone refused, no
 * speech heard, phone full) and a dark toast. The three cards share one private LightCard, which
 * lays out a title with a close button, a muted body and a stack of actions. Each card only picks
 * its strings, what its close button does, and its primary and secondary buttons.
 */
package om.tikram.app.feature.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramShapes
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TitleText
import om.tikram.app.design.VoicePlayerRow

/**
 * The microphone permission ask, before the system prompt. [onDevice] adds that the words are
 * written down on this phone.
 */
@Composable
fun MicPermissionDialog(
    onDevice: Boolean,
    onAllow: () -> Unit,
    onKeepTyping: () -> Unit,
) {
    // Dismissing the dialog without a button, for example by tapping outside, counts as keep
    // typing. The on-device line is added after a blank line only when onDevice is true.
    AlertDialog(
        onDismissRequest = onKeepTyping,
        title = { TitleText(stringResource(R.string.vc_micAskTitle)) },
        text = {
            BodyText(
                stringResource(R.string.jn_mic_body) +
                    if (onDevice) "\n\n" + stringResource(R.string.vc_micAskOnDevice) else "",
            )
        },
        confirmButton = { PrimaryButton(stringResource(R.string.vc_allowMic), onAllow) },
        dismissButton = { GhostButton(stringResource(R.string.vc_keepTyping), onKeepTyping) },
    )
}

/** The microphone was refused for good: the app's settings, or typing instead. */
@Composable
fun MicOffCard(
    onOpenSettings: () -> Unit,
    onTypeInstead: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Opening settings is the primary action and typing is the fallback; the close button only
    // calls onClose.
    LightCard(stringResource(R.string.vc_micOffTitle), stringResource(R.string.vc_micOffBody), onClose, modifier) {
        PrimaryButton(stringResource(R.string.vc_openSettings), onOpenSettings, fullWidth = true)
        GhostButton(stringResource(R.string.vc_typeInstead), onTypeInstead, fullWidth = true)
    }
}

/** A clip in which no speech was heard: play it, record again, send it as it is, or delete it. */
@Composable
fun NoSpeechCard(
    player: DraftPlayerUi,
    onPlayPause: () -> Unit,
    onSeek: (Float) -> Unit,
    onRecordAgain: () -> Unit,
    onSend: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Here the close button is wired to onDelete, so closing this card is the same as deleting the
    // clip.
    LightCard(stringResource(R.string.vc_noSpeechTitle), stringResource(R.string.vc_noSpeechBody), onDelete, modifier) {
        VoicePlayerRow(
            bars = player.bars, playing = player.playing, progress = player.progress,
            positionLabel = player.position, durationLabel = player.duration,
            onPlayPause = onPlayPause, onSeek = onSeek,
        )
        // Recording again is the primary choice; sending the clip with no speech stays secondary.
        PrimaryButton(stringResource(R.string.vc_recordAgain), onRecordAgain, fullWidth = true)
        GhostButton(stringResource(R.string.vc_sendAnyway), onSend, fullWidth = true)
    }
}

/** The phone had no room to save the clip. */
@Composable
fun StorageFullCard(
    onManageStorage: () -> Unit,
    onDeleteOldNotes: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Deleting old notes comes first, and managing storage is the secondary route.
    LightCard(stringResource(R.string.vc_storageFullTitle), stringResource(R.string.vc_storageFullBody), onClose, modifier) {
        PrimaryButton(stringResource(R.string.vc_deleteOldNotes), onDeleteOldNotes, fullWidth = true)
        GhostButton(stringResource(R.string.vc_manageStorage), onManageStorage, fullWidth = true)
    }
}

/** A short dark line over the screen, with an optional [actionLabel]. */
@Composable
fun VoiceToast(
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
) {
    val c = LocalTikramColors.current
    Box(modifier) {
        Row(
            Modifier
                .background(c.inverseSurface, RoundedCornerShape(TikramShapes.medium))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, fill = false) lets a short message take only its own width, while a long
            // one gives up width so the action button keeps its room.
            TikramText(message, TikramType.bodyMedium, Modifier.weight(1f, fill = false), color = c.inversePrimary)
            // Without an actionLabel no button is drawn, and onAction, which does nothing by
            // default, cannot be reached.
            if (actionLabel != null) GhostButton(actionLabel, onAction, compact = true, color = c.inversePrimary)
        }
    }
}

/** The light card the voice paths stand in above the bottom edge: title, body, close, actions. */
@Composable
private fun LightCard(
    title: String,
    body: String,
    onClose: () -> Unit,
    modifier: Modifier,
    actions: @Composable () -> Unit,
) {
    TikramCard(modifier, spacing = 8.dp) {
        // weight(1f) on the title pushes the close button to the end of the row, however long the
        // title is.
        Row(verticalAlignment = Alignment.CenterVertically) {
            TitleText(title, Modifier.weight(1f))
            IconButton(IconName.close, stringResource(R.string.vc_close), onClose)
        }
        BodyText(body, muted = true)
        // The caller's buttons sit below the body, spaced 8 dp apart by the card.
        actions()
    }
}
