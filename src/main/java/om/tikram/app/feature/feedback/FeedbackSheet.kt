/*
 * Renders the feedback sheet entirely from FeedbackSheetUi and hands every user action back
 * through callbacks; apart from scroll position it keeps no state. The stage decides the top of
 * the sheet. Sent shows a confirmation and a close button and stops there. Failed and NotSent show
 * an error banner above the form, which stays editable. Compose and Sending show the form alone.
 * While the stage is Sending, the text field is disabled and the send button is disabled and shows
 * its loading state. The screenshot block follows screenshotState. The recent steps and the
 * what-we-send text appear only while their flags are on.
 */
package om.tikram.app.feature.feedback

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.LinkText
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.Sheet
import om.tikram.app.design.TitleText

/**
 * The report sheet over the app: what went wrong ([FeedbackSheetUi.text]), the screenshot tile
 * (remove or restore it), whether the recent steps go along, "what we send" with its technical
 * block, then send. After the hand-off it says where the report stands ([FeedbackSheetUi.stage]).
 */
@Composable
fun FeedbackSheet(
    ui: FeedbackSheetUi,
    onTextChange: (String) -> Unit,
    onRemoveScreenshot: () -> Unit,
    onRestoreScreenshot: () -> Unit,
    onIncludeActivityChange: (Boolean) -> Unit,
    onToggleWhatWeSend: () -> Unit,
    onToggleTechnical: () -> Unit,
    onSend: () -> Unit,
    onClose: () -> Unit,
    onRetry: () -> Unit,
) {
    // imePadding lifts the bottom-aligned sheet above the on-screen keyboard, so the text field
    // and the send button stay visible while typing.
    Box(Modifier.fillMaxSize().imePadding(), contentAlignment = Alignment.BottomCenter) {
        Sheet {
            // The content is capped at 640dp and scrolls within it.
            Column(
                Modifier.heightIn(max = 640.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                TitleText(stringResource(R.string.fb_tab), large = true)
                // Binding the stage to a local val lets Kotlin smart-cast it, so reference and
                // message can be read in their branches.
                when (val stage = ui.stage) {
                    is SheetStage.Sent -> {
                        // A non-null reference is formatted into the logged-as text. Without one,
                        // the queued message is shown instead.
                        BodyText(
                            stage.reference?.let { stringResource(R.string.fb_logged_as, it) }
                                ?: stringResource(R.string.fb_got_it_queued),
                        )
                        PrimaryButton(stringResource(R.string.fb_close), onClose, fullWidth = true)
                        // This return ends the Column's content here, so the Sent stage never
                        // shows the field, the screenshot block or the send button.
                        return@Column
                    }
                    is SheetStage.Failed -> Banner(stage.message ?: stringResource(R.string.fb_send_failed), BannerKind.Error) {
                        // The retry link sits inside the Failed banner. The banner shows
                        // stage.message, or the generic send-failed text when that is null.
                        LinkText(stringResource(R.string.fb_try_again), onRetry)
                    }
                    // The NotSent banner has no retry link; sending again goes through the main
                    // send button below.
                    SheetStage.NotSent -> Banner(stringResource(R.string.fb_not_sent_title), BannerKind.Error)
                    // Compose and Sending add nothing at the top. Sending shows its effect on the
                    // field and the buttons further down.
                    SheetStage.Compose, SheetStage.Sending -> Unit
                }
                // The field is locked only while Sending, so the text can still be edited after a
                // Failed or NotSent stage.
                Field(
                    label = stringResource(R.string.fb_what_wrong),
                    placeholder = stringResource(R.string.fb_tab_hint),
                    value = ui.text,
                    onValueChange = onTextChange,
                    enabled = ui.stage !is SheetStage.Sending,
                    multiline = true,
                )
                // Only the Attached state shows the image; the other states leave it out.
                when (ui.screenshotState) {
                    ScreenshotState.Attached -> {
                        // If the state is Attached but no screenshot bitmap is present, only the
                        // remove link appears.
                        ui.screenshot?.let { shot ->
                            Image(shot, stringResource(R.string.fb_screenshot), Modifier.heightIn(max = 160.dp))
                        }
                        LinkText(stringResource(R.string.fb_remove_screenshot), onRemoveScreenshot)
                    }
                    // Removed offers a restore link. Withheld and Failed show an explanatory line
                    // only, with nothing to tap.
                    ScreenshotState.Removed -> LinkText(stringResource(R.string.fb_restore_screenshot), onRestoreScreenshot)
                    ScreenshotState.Withheld -> BodyText(stringResource(R.string.fb_screenshot_withheld), muted = true, small = true)
                    ScreenshotState.Failed -> BodyText(stringResource(R.string.fb_screenshot_failed), muted = true, small = true)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    BodyText(stringResource(R.string.fb_include_activity), Modifier.weight(1f))
                    Switch(checked = ui.includeActivity, onCheckedChange = onIncludeActivityChange)
                }
                // The recent steps are listed only while the switch is on. Turning it off hides
                // them at once.
                if (ui.includeActivity) ui.steps.forEach { BodyText(it, muted = true, small = true) }
                LinkText(stringResource(R.string.fb_what_we_send), onToggleWhatWeSend)
                // The technical toggle is reachable only while what-we-send is open. Closing
                // what-we-send also hides the technical text, even if technicalOpen is still true.
                if (ui.whatWeSendOpen) {
                    LinkText(stringResource(R.string.fb_technical), onToggleTechnical)
                    if (ui.technicalOpen) BodyText(ui.whatWeSend, muted = true, small = true)
                }
                // Send needs non-blank text and a stage other than Sending. Text of only spaces
                // keeps it disabled.
                PrimaryButton(
                    stringResource(R.string.fb_send),
                    onSend,
                    enabled = ui.text.isNotBlank() && ui.stage !is SheetStage.Sending,
                    loading = ui.stage is SheetStage.Sending,
                    fullWidth = true,
                )
                // The secondary close button appears in every stage except Sent, where the primary
                // close button above replaces it.
                GhostButton(stringResource(R.string.fb_close), onClose, fullWidth = true)
            }
        }
    }
}
