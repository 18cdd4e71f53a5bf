package om.tikram.app.feature.match

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import om.tikram.app.data.model.InviteTiming
import om.tikram.app.design.BodyText
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton

// Test tags for the two choices.
const val InviteTimingNowTag = "invite-timing-now"
/**
 * Tests find each button by these tags, so renaming one breaks those lookups.
 */
const val InviteTimingWaitTag = "invite-timing-wait"

/**
 * The match-time "now or wait?" card. Both options always render.
 *
 * @param onAnswer called with "now" or "wait" when the member taps that option,
 *   or with null when the dialog is dismissed.
 */
@Composable
fun InviteTimingCard(
  timing: InviteTiming,
  onAnswer: (String?) -> Unit,
) {
  // Dismissing the dialog reports no choice.
  AlertDialog(
    onDismissRequest = { onAnswer(null) },
    title = { TikramText(timing.title ?: "", TikramType.headlineSmall) },
    text =
      {
        Column(
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // A null or blank body leaves the column empty instead of drawing an empty paragraph.
          timing.body?.takeIf { it.isNotBlank() }?.let { BodyText(it) }
        }
      },
    confirmButton =
      {
        Column(
          modifier = Modifier.fillMaxWidth(),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // Both choices stack in the confirm slot. A null label still renders the button, with
          // empty text.
          PrimaryButton(
            label = timing.nowLabel ?: "",
            onClick = { onAnswer("now") },
            modifier = Modifier.testTag(InviteTimingNowTag),
          )
          // Each note sits directly under its own button, captioning that option. A null or blank
          // note adds nothing.
          timing.nowNote?.takeIf { it.isNotBlank() }?.let { BodyText(it, muted = true) }
          TonalButton(
            label = timing.waitLabel ?: "",
            onClick = { onAnswer("wait") },
            modifier = Modifier.testTag(InviteTimingWaitTag),
          )
          timing.waitNote?.takeIf { it.isNotBlank() }?.let { BodyText(it, muted = true) }
        }
      },
  )
}
