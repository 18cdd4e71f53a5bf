package om.tikram.app.feature.pay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HeadlineText
import om.tikram.app.design.IconName
import om.tikram.app.design.Sheet
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink2
import om.tikram.app.design.localTikramColors

/**
 * The `until` entry from the `details` of a `cooling_off` API error; `null` for any other
 * throwable or when the error carries no such detail.
 */
internal fun cardCoolingOffUntil(error: Throwable): String? {
    val api = error as? TikramApiException ?: return null
    return api.takeIf { it.code == "cooling_off" }?.details?.string("until")
}

/**
 * Add-card sheet shown at the bottom of a scrim; tapping the scrim dismisses it, taps on the
 * sheet itself are swallowed.
 */
@Composable
fun AddCardSheet(
    /** True while a save is in flight; the save button is disabled meanwhile. */
    saving: Boolean,
    /** Message of a failed save, shown above the buttons; `null` when there is none. */
    saveError: String? = null,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    val tokens = localTikramColors.current
    // Background and clickable come before both paddings, so the scrim covers and dismisses across
    // the full screen, including the status bar and the 48dp gap; the paddings only push the sheet
    // down.
    Box(
        Modifier
            .fillMaxSize()
            .background(tokens.scrim)
            .clickable(onClick = onDismiss)
            .statusBarsPadding()
            .padding(top = 48.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty, disabled clickable stands between the sheet and the scrim's dismiss handler,
        // so taps on the sheet do not close it.
        Sheet(modifier = Modifier.clickable(enabled = false) {} /* inert inside */) {
            HeadlineText(stringResource(R.string.pay_sheet_title))
            TikramText(
                stringResource(R.string.pay_sheet_body),
                TikramType.bodyLarge,
                Modifier.padding(top = 8.dp, bottom = 16.dp),
                tokens.ink2,
            )
            saveError?.let {
                TikramText(
                    it,
                    TikramType.bodyMedium,
                    Modifier.padding(bottom = 12.dp),
                    tokens.ink2,
                )
            }
            // Once an error is shown, the save button stays off even after saving ends; the caller
            // must reset saveError to null before another save can start.
            val failureSurfaceVisible = saveError != null
            TonalButton(
                text = stringResource(R.string.pay_sheet_save),
                onClick = onSave,
                leadingIcon = IconName.lock,
                // Saving stays disabled while a save error is shown.
                enabled = !saving && !failureSurfaceVisible,
            )
            GhostButton(
                text = stringResource(R.string.pay_sheet_cancel),
                onClick = onDismiss,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
