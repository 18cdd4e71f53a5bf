/*
 * Shows a sign-out confirmation sheet pinned to the bottom of a full-screen scrim. The caller owns
 * the signingOut flag and both callbacks. The stay button and scrim taps call onCancel, and the
 * sign-out button calls onConfirm. While signingOut is true, the sign-out button is disabled and
 * back presses are consumed without effect.
 */
package om.tikram.app.feature.roles

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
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

@Composable
internal fun SignOutSheet(signingOut: Boolean, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Back is always intercepted; it must not dismiss the confirmation mid-sign-out.
    BackHandler(enabled = true) {
        // Delegates to shouldDismissSignOutOnBack: signingOut false calls onCancel, while true
        // swallows the press, since the handler is always enabled.
        if (shouldDismissSignOutOnBack(signingOut)) {
            onCancel()
        }
    }
    val c = LocalTikramColors.current
    // The box fills the screen with the scrim color, and tapping it calls onCancel.
    Box(
        Modifier
            .fillMaxSize()
            .background(c.scrim)
            .clickable(onClick = onCancel),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // navigationBarsPadding lifts the sheet's content above the system navigation bar.
        Sheet(Modifier.clickable(enabled = false, onClick = {}).navigationBarsPadding()) {
            TikramText(stringResource(R.string.rn_me_signout_title), TikramType.headlineSmall, color = c.ink, fontWeight = FontWeight.Bold)
            TikramText(
                stringResource(R.string.rn_me_signout_body),
                TikramType.bodyLarge,
                Modifier.padding(top = 8.dp, bottom = 18.dp),
                color = c.ink2,
            )
            // The stay button is never disabled, so onCancel is reachable even while signingOut is
            // true.
            PrimaryButton(stringResource(R.string.rn_me_signout_stay), onCancel)
            Spacer(Modifier.height(10.dp))
            // Disabling this button while signingOut is true keeps onConfirm from firing again
            // during a sign-out already in progress.
            OutlineButton(stringResource(R.string.rn_me_signout), onConfirm, enabled = !signingOut)
        }
    }
}

/** Back dismisses the sign-out confirmation unless a sign-out is in flight. */
internal fun shouldDismissSignOutOnBack(signingOut: Boolean): Boolean = !signingOut
