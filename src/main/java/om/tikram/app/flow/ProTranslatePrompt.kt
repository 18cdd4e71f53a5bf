/*
 * Shows a consent dialog for pro translation while the flow model says it is open, and routes the
 * three possible answers back to the model. The layer reads `model.proTranslateOpen` on each
 * composition and draws nothing when it is false. The prompt itself holds no state and only
 * forwards its callbacks. The dialog drops the platform default width, so a full-window box can
 * catch taps outside the sheet and pin the sheet to the bottom.
 */
package om.tikram.app.flow

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.OutlineButton
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.Sheet

/** Consent prompt for pro translation, shown while the model has it open. */
@Composable
fun ProTranslatePromptLayer(
    model: FlowModel,
) {
    // Nothing here clears the flag, so the dialog leaves the screen only once the model's
    // `proTranslateOpen` turns false.
    if (!model.proTranslateOpen) return
    ProTranslatePrompt(
        onAllow = {
            model.allowProTranslate()
        },
        onNotNow = {
            model.notNowProTranslate()
        },
        onDismiss = {
            model.dismissProTranslate()
        },
    )
}

/** Bottom sheet dialog; tapping outside the sheet dismisses it. */
@Composable
fun ProTranslatePrompt(
    onAllow: () -> Unit,
    onNotNow: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back presses and taps outside the box both go to `onDismissRequest`, so they share the
    // dismiss path with the backdrop tap.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // This box fills the whole window because the default width is off. A tap anywhere that
        // the sheet does not cover reaches its clickable and dismisses the prompt.
        Box(
            contentAlignment = Alignment.BottomCenter,
            modifier =
                Modifier
                    .fillMaxSize()
                    .clickable(onClick = onDismiss),
        ) {
            Sheet(
                modifier =
                    Modifier.clickable(
                        enabled = false,
                        onClick = {},
                    ),
            ) {
                BodyText(stringResource(R.string.pro_translate_ask))
                // The top padding keeps the buttons apart, 16dp below the text and then 8dp
                // between the two buttons.
                PrimaryButton(
                    label = stringResource(R.string.pro_translate_allow),
                    onClick = onAllow,
                    modifier = Modifier.padding(top = 16.dp),
                )
                OutlineButton(
                    label = stringResource(R.string.pro_translate_not_now),
                    onClick = onNotNow,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}
