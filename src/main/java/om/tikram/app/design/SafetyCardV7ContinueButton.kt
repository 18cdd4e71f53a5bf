/*
 * Draws a full-width, rounded call-to-action with a diagonal gradient, a shield-check pictogram
 * and a fitted label from a string resource. Clicks call onContinue unless pending is true; with
 * interactive false no click handling or button role is attached at all.
 */
package om.tikram.app.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import om.tikram.app.R

// region Components

/** Full-width gradient call-to-action; the whole button is one click surface, ignored while [pending]. */
@Composable
fun SafeContinueButton(
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
    pending: Boolean = false,
    minHeight: Dp = 56.dp,
    interactive: Boolean = true,
) {
    val label = stringResource(R.string.sv7_safe)
    // While pending, clicks are blocked twice: enabled is false, and the lambda checks pending
    // again before calling onContinue.
    val clickModifier = if (interactive) Modifier.clickable(
        enabled = !pending,
        role = Role.Button,
        onClick = { if (!pending) onContinue() },
    ) else Modifier
    // Modifier order matters: clip comes before drawBehind and clickable, so the gradient and the
    // ripple stay inside the 22dp corners. Padding comes last, so it sits inside the tappable
    // area. Alpha dims the icon and text too, to 0.6 while pending.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("primary-cta")
            .alpha(if (pending) 0.6f else 1f)
            .clip(RoundedCornerShape(22.dp))
            .drawBehind {
                // The gradient runs from the top-left to the bottom-right of the drawn size, so
                // its angle follows the row's width.
                drawRect(
                    brush = Brush.linearGradient(
                        listOf(SafetyV7Colors.safe, SafetyV7Colors.safeDeep),
                        start = Offset.Zero,
                        end = Offset(size.width, size.height),
                    ),
                )
            }
            .then(clickModifier)
            .heightIn(min = minHeight)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and label are kept 10dp apart and centred as a group.
        SafetyPictogram(SafetyIcon.ShieldCheck, Color.White, 22.dp)
        FitText(label, SafetyV7Type.safe, color = Color.White)
    }
}

// endregion
