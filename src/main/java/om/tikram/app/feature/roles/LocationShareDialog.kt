/*
 * Shows a modal sheet with a title, an explanation, a full-width allow button that calls onAllow
 * and a skip button that calls onSkip.
 */
package om.tikram.app.feature.roles

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.Sheet
import om.tikram.app.design.TitleText

/** Asks, once per job, before the technician's distance is shared on the way. */
@Composable
fun LocationShareDialog(onAllow: () -> Unit, onSkip: () -> Unit) {
    // Dismissing the dialog with back or an outside tap is treated as skipping, so onSkip also
    // runs without the skip button.
    Dialog(onDismissRequest = onSkip) {
        Sheet {
            TitleText(stringResource(R.string.tj_location_title))
            BodyText(stringResource(R.string.tj_location_body))
            PrimaryButton(stringResource(R.string.tj_location_allow), onAllow, fullWidth = true)
            GhostButton(stringResource(R.string.tj_location_skip), onSkip)
        }
    }
}
