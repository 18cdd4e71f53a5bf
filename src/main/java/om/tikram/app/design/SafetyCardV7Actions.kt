/*
 * Renders a safety-card footer: a full-width column on the surface colour with a thin top divider,
 * stacking the call button, an optional urgent action with its disclaimer, and an optional
 * continue button, spaced by actionGap. Which optional actions appear depends only on the labels
 * and callbacks the caller passes. The interactive flag reaches all three buttons, so one value
 * enables or disables the whole footer.
 */
package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun SafetyActionsV7(
    onCall: () -> Unit,
    onContinue: (() -> Unit)?,
    pending: Boolean = false,
    modifier: Modifier = Modifier,
    continueMinHeight: Dp = 56.dp,
    actionGap: Dp = 10.dp,
    urgentLabel: String? = null,
    urgentDisclaimer: String? = null,
    onUrgent: (() -> Unit)? = null,
    interactive: Boolean = true,
    footerTopPadding: Dp = 12.dp,
    footerBottomPadding: Dp = 16.dp,
) {
    val c = LocalTikramColors.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(c.surface)
            // 1dp divider line along the top edge
            .drawBehind {
                // The divider is drawn before the padding modifier, so it spans the full width,
                // including the 20dp side insets, at a height of 1dp converted to pixels.
                drawRect(
                    color = c.surfaceContainerHigh,
                    topLeft = Offset(0f, 0f),
                    size = androidx.compose.ui.geometry.Size(size.width, 1.dp.toPx()),
                )
            }
            .padding(start = 20.dp, top = footerTopPadding, end = 20.dp, bottom = footerBottomPadding),
        verticalArrangement = Arrangement.spacedBy(actionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        Call9999Button(onCall = onCall, interactive = interactive)
        // The button needs both a non-blank label and a handler; a label without onUrgent shows
        // nothing. Unlimited maxLines lets long labels wrap.
        if (!urgentLabel.isNullOrBlank() && onUrgent != null) {
            TonalButton(
                text = urgentLabel,
                onClick = onUrgent,
                maxLines = Int.MAX_VALUE,
                enabled = interactive,
            )
            // The disclaimer appears only under the urgent button, so a disclaimer passed without
            // that button is dropped.
            if (!urgentDisclaimer.isNullOrBlank()) {
                TikramText(
                    text = urgentDisclaimer,
                    style = TikramType.bodySmall,
                    color = c.ink2,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // When onContinue is null, pending and continueMinHeight have no effect.
        if (onContinue != null) {
            SafeContinueButton(onContinue, pending = pending, minHeight = continueMinHeight, interactive = interactive)
        }
    }
}
