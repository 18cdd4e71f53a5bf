package om.tikram.app.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

/** The mark, drawn. The rendering itself lives in [drawMark]. */
@Composable
public fun TikramMark(
    modifier: Modifier = Modifier,
    size: Dp = TikramSizes.markAppBar,
    /** Draw-on progress. `Complete` by default — a static mark at rest. */
    progress: MarkProgress = MarkProgress.Complete,
    /** Body colour (the stroke). Defaults to the active theme's mark stroke. */
    stroke: Color = LocalTikramColors.current.markStroke,
    /** Eye colour. Defaults to the theme's own eye. */
    eye: Color = LocalTikramColors.current.markEye,
    /** Also draw the whole mark at rest, at the launch guide alpha, beneath
     *  the [progress] drawing. */
    guide: Boolean = false,
    contentDescription: String? = null,
) {
    // Remembered without keys, so the bowl path and its measured length are built once and reused
    // across recompositions.
    val bowl = remember { DrawnPath(MarkGeometry.bowl()) }
    val nuqta = remember { MarkGeometry.eye() }
    val described = if (contentDescription != null) {
        modifier.semantics { this.contentDescription = contentDescription }
    } else modifier

    Canvas(described.size(size)) {
        drawMark(bowl, nuqta, progress, stroke, eye, guide)
    }
}

/** Draws the body and both eyes into the current scope, scaled from a
 *  108-unit design space to the canvas.
 *
 *  Draw order gives depth: the body is drawn first, then each eye over it.
 *
 *  The bowl fraction and the eye alphas are clamped to 0..1 here. */
internal fun DrawScope.drawMark(
    bowl: DrawnPath,
    nuqta: Path,
    progress: MarkProgress,
    stroke: Color,
    eye: Color,
    guide: Boolean,
) {
    // The mark fills the shorter side: a 216×300 canvas gives 2 px per design unit, anchored at
    // the top-left.
    val unit = size.minDimension / 108f
    // Width is in design units and scaled by the transform, so 9 becomes 18 px at 2 px per unit.
    val pen = Stroke(
        9f, cap = StrokeCap.Round, join = StrokeJoin.Round,
    )

    withTransform({ scale(unit, unit, Offset.Zero) }) {
        if (guide) {
            // The guide ignores progress and always draws the full body and both eyes at grow 1.
            val a = TikramMotion.Launch.guideAlpha
            drawPath(bowl.path, stroke, alpha = a, style = pen)
            drawEye(nuqta, MarkGeometry.eyeRight, 1f, eye, a)
            drawEye(nuqta, MarkGeometry.eyeLeft, 1f, eye, a)
        }

        // The body is drawn on by trimming the bowl to a fraction of its
        // measured length.
        val drawn = bowl.length * progress.bowl.coerceIn(0f, 1f)
        // Skips the segment when progress is zero or negative, so nothing is drawn.
        if (drawn > 0f) {
            drawPath(path = bowl.segment(0f, drawn), color = stroke, style = pen)
        }

        // Each eye draws only once both its grow and its own alpha are above
        // zero (see MarkProgress).
        if (progress.eyeRight > 0f && progress.eyeRightAlpha > 0f) {
            drawEye(
                nuqta, MarkGeometry.eyeRight, progress.eyeRight, eye,
                progress.eyeRightAlpha.coerceIn(0f, 1f),
            )
        }
        if (progress.eyeLeft > 0f && progress.eyeLeftAlpha > 0f) {
            drawEye(
                nuqta, MarkGeometry.eyeLeft, progress.eyeLeft, eye,
                progress.eyeLeftAlpha.coerceIn(0f, 1f),
            )
        }
    }
}

/** One eye, grown scale-from-point at its own centre. A local
 *  `withTransform` so the isotropic grow never bleeds onto the body. */
private fun DrawScope.drawEye(
    nuqta: Path,
    centre: Offset,
    grow: Float,
    color: Color,
    alpha: Float,
) {
    withTransform({
        // Translate comes before scale so the eye grows about its centre instead of drifting
        // towards the canvas origin.
        translate(centre.x, centre.y)
        scale(grow, grow, Offset.Zero)
    }) {
        drawPath(nuqta, color, alpha = alpha)
    }
}
