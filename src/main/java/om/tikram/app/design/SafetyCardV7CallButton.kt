/*
 * Renders a full-width emergency call button with a phone pictogram, a call label and a subtitle
 * over a rounded ember gradient. The number and both visible and spoken labels come from string
 * resources. When interactive is false no click handler is attached, so the button looks the same
 * but ignores taps.
 */
package om.tikram.app.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import om.tikram.app.R

@Composable
fun Call9999Button(onCall: () -> Unit, modifier: Modifier = Modifier, interactive: Boolean = true) {
    val number = stringResource(R.string.emergency_number_general)
    val label = stringResource(R.string.sv7_call, number)
    val sub = stringResource(R.string.sv7_call_sub)
    // Accessibility services read this sentence, which includes the number, as the row's content
    // description.
    val spoken = stringResource(R.string.sv7_call_a11y, number)
    // Chaining the plain Modifier through then adds nothing, so the non-interactive case changes
    // only the tap handling.
    val tap = if (interactive) Modifier.clickable(role = Role.Button, onClick = onCall) else Modifier
    // pulseRing uses the same 22.dp radius as the clip and comes before it, so its drawing is not
    // cut by the rounded shape.
    Row(
        modifier = modifier.fillMaxWidth().pulseRing(22.dp)
            .clip(RoundedCornerShape(22.dp))
            // Diagonal ember gradient with a thin light line along the top edge.
            .drawBehind {
                drawRect(
                    Brush.linearGradient(
                        listOf(SafetyV7Colors.ember, SafetyV7Colors.emberDeep),
                        start = androidx.compose.ui.geometry.Offset.Zero,
                        end = androidx.compose.ui.geometry.Offset(size.width, size.height)
                    )
                )
                // Drawn after the gradient so it sits on top, this rectangle is 1.dp tall from the
                // top-left corner. The clip trims its ends at the rounded corners.
                drawRect(
                    color = Color.White.copy(alpha = 0.22f),
                    size = androidx.compose.ui.geometry.Size(size.width, 1.dp.toPx())
                )
            }
            .then(tap)
            .semantics { contentDescription = spoken }
            .heightIn(min = 64.dp)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SafetyPictogram(SafetyIcon.Phone, Color.White, 28.dp)
        Column {
            FitText(label, SafetyV7Type.call, color = Color.White)
            FitText(sub, SafetyV7Type.callSub, color = Color.White.copy(alpha = 0.92f))
        }
    }
}
