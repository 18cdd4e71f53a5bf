/*
 * Shows a confirmation sheet anchored to the bottom over a full-screen dimmed backdrop, and keeps
 * no state of its own: the caller decides what cancel and confirm do through the two callbacks,
 * and signingOut only switches the withdraw button on or off.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.OutlineButton
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.Sheet
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink
import om.tikram.app.design.ink2

// Confirmation sheet for withdrawing from AI, with a title, a body and two buttons;
// tapping the scrim cancels.
@Composable
internal fun AiWithdrawSheet(signingOut: Boolean, onConfirm: () -> Unit, onCancel: () -> Unit) {
    val c = LocalTikramColors.current
    Box(
        Modifier
            .fillMaxSize()
            .background(c.scrim)
            .clickable(onClick = onCancel),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // navigationBarsPadding keeps both buttons clear of the system navigation bar at the
        // bottom of the screen.
        Sheet(Modifier.clickable(enabled = false, onClick = {}).navigationBarsPadding()) {
            TikramText(stringResource(R.string.rn_me_ai_withdraw_title), TikramType.headlineSmall, weight = FontWeight.Bold, color = c.ink)
            TikramText(
                stringResource(R.string.rn_me_ai_withdraw_body),
                TikramType.bodyLarge,
                color = c.ink2,
                modifier = Modifier.padding(top = 8.dp, bottom = 18.dp),
            )
            // The emphasized button is the choice to keep, and it calls the same onCancel as
            // tapping the backdrop, so both ways of dismissing behave the same.
            PrimaryButton(stringResource(R.string.rn_me_ai_keep), onClick = onCancel)
            Spacer(Modifier.height(10.dp))
            // While signingOut is true, this button is disabled, so repeated taps can't call
            // onConfirm again; the keep button and the backdrop still respond.
            OutlineButton(
                stringResource(R.string.rn_me_ai_withdraw),
                onClick = onConfirm,
                enabled = !signingOut,
            )
        }
    }
}
