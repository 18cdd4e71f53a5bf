/*
 * Provides a rounded chip that shows fitted text on a theme container colour, and a modifier that
 * draws a pulsing outline ring behind its content. The ring chooses between an animated pulse and
 * a static outline by checking inspection mode and the system animator setting. It is drawn with
 * drawBehind, outside the layout bounds, so it never changes the content's size or position.
 */
package om.tikram.app.design

import android.animation.ValueAnimator
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ---- Safety condition chip ----

@Composable
fun SafetyConditionChip(
    text: String,
    modifier: Modifier = Modifier,
    textSpec: TextSpec = SafetyV7Type.chip,
) {
    val c = LocalTikramColors.current
    Box(
        modifier
            .background(c.emberContainer, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        FitText(text, textSpec, color = c.emberText)
    }
}

// ---- Ring DRAWN behind the content, so it can NEVER shift the button ----
// In previews or with system animations off, only a static EMBER_HI outline
// is drawn instead of the expanding, fading pulse.
@Composable
fun Modifier.pulseRing(radius: Dp): Modifier {
    // The system animator setting is read once and cached by remember, so a change made later is
    // not seen while this stays in composition.
    val reduced = if (LocalInspectionMode.current) true else remember { !ValueAnimator.areAnimatorsEnabled() }
    // A null progress tells the draw lambda to use the static outline.
    val progress = if (reduced) null else {
        rememberInfiniteTransition(label = "pulse").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(2400, easing = LinearOutSlowInEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "ring",
        )
    }
    val color = SafetyV7Colors.emberHi
    // Reading progress.value inside the draw lambda means each frame only redraws, without
    // recomposing.
    val drawRing: DrawScope.() -> Unit = remember(progress, radius) {
        {
            val strokeWidth = 2.dp.toPx()
            // At progress 0.5 the ring sits 7dp outside the bounds with alpha 0.275. At 1 it
            // reaches 14dp with alpha 0, so the restart back to 0 is not visible.
            val expand = if (progress == null) 3.dp.toPx() else 14.dp.toPx() * progress.value
            val alpha = if (progress == null) 0.4f else 0.55f * (1f - progress.value)
            // The corner radius grows by expand so the ring stays concentric with the content's
            // corners.
            drawRoundRect(
                color = color.copy(alpha = alpha),
                topLeft = Offset(-expand, -expand),
                size = Size(size.width + expand * 2, size.height + expand * 2),
                cornerRadius = CornerRadius(radius.toPx() + expand),
                style = Stroke(width = strokeWidth),
            )
        }
    }
    return drawBehind(drawRing)
}
