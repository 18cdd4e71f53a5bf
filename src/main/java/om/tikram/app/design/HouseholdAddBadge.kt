/*
 * Draws an "add household" badge in Compose. Dimensions for the tile, pin and plus are picked once
 * from the requested size before anything is laid out. An outer Box carries the shadow and a
 * Canvas that paints the gradient tile and the white glyph, scaled from a 56-unit grid. A nested
 * pin Box overlays the plus at the bottom-right. The test tags embed the integer dp size, so tests
 * can tell badges of different sizes apart.
 */
package om.tikram.app.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Composite "add household" mark: a warm-gradient tile holding a white
 * household glyph, with a small plus pin at the bottom-right. Corner radius,
 * pin and plus sizes step down at the 48 dp and 36 dp thresholds.
 */
@Composable
fun HouseholdAddBadge(
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
) {
    // The thresholds are inclusive. For example, 40 dp fails 48 and passes 36, giving 13. The
    // value stays a plain Float because it feeds both the shadow shape and the Canvas round rect
    // through .dp, which keeps the two outlines identical.
    val cornerRadius = when {
        size >= 48.dp -> 18f
        size >= 36.dp -> 13f
        else -> 9f
    }
    val pinSize = when {
        size >= 48.dp -> 24.dp
        size >= 36.dp -> 18.dp
        else -> 14.dp
    }
    // The pin is offset by inset plus border, pushing it outward from BottomEnd. At 56 dp it moves
    // 7 + 3 = 10 dp right and down, and its outer diameter is 24 + 3 * 2 = 30 dp, so it hangs past
    // the tile edge.
    val pinInset = when {
        size >= 48.dp -> 7.dp
        size >= 36.dp -> 5.dp
        else -> 4.dp
    }
    val pinBorder = if (size >= 36.dp) 3.dp else 2.dp
    val plusSize = when {
        size >= 48.dp -> 14.dp
        size >= 36.dp -> 11.dp
        else -> 8.dp
    }

    // clip = false stops the shadow from clipping content to the rounded shape, so the overhanging
    // pin stays whole. The tag truncates fractional sizes, so 40.5 dp and 40 dp share the same
    // tag.
    Box(
        modifier = modifier
            .size(size)
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(cornerRadius.dp),
                clip = false,
                ambientColor = Color(0xFFF0633A).copy(alpha = 0.28f),
                spotColor = Color(0xFFF0633A).copy(alpha = 0.28f),
            )
            .testTag("household-add-badge-${size.value.toInt()}"),
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The glyph is authored on a 56-unit grid and scaled by the smaller side. With the
            // enlarged grid and offset, x = 4 maps to 10.64 + 4 * 1.085 ≈ 14.98 units and x = 28
            // maps to ≈ 41.02 units. That centres the 4..28 glyph span on 28 of 56, both across
            // and down.
            val unit = this.size.minDimension / 56f
            // Glyph is drawn on a slightly enlarged grid, inset from the tile edge.
            val iconUnit = unit * 1.085f
            val offset = unit * 10.64f

            // Warm gradient tile.
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(Color(0xFFFFB547), Color(0xFFF0633A)),
                    start = Offset(0f, 0f),
                    end = Offset(this.size.width, this.size.height),
                ),
                cornerRadius = CornerRadius(cornerRadius.dp.toPx(), cornerRadius.dp.toPx()),
            )

            // Household glyph: roof over two figures.
            val stroke = Stroke(width = iconUnit * 2.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // The roof is an open two-segment polyline. Only the stroke's round caps and join give
            // it its ends and peak.
            val roof = Path().apply {
                moveTo(offset + iconUnit * 4f, offset + iconUnit * 14f)
                lineTo(offset + iconUnit * 16f, offset + iconUnit * 4f)
                lineTo(offset + iconUnit * 28f, offset + iconUnit * 14f)
            }
            drawPath(roof, Color.White, style = stroke)

            // These are the two heads: the larger one sits above the adult body at x = 12.5, and
            // the smaller one above the child body at x = 22.
            drawCircle(Color.White, radius = iconUnit * 3.4f, center = Offset(offset + iconUnit * 12.5f, offset + iconUnit * 16.5f))
            drawCircle(Color.White, radius = iconUnit * 2.6f, center = Offset(offset + iconUnit * 22f, offset + iconUnit * 18.5f))

            // The adult body is a filled mound. It rises from (6.5, 28) to a crest at (12.5, 21.6)
            // and falls back to (18.5, 28), and close() draws the flat base along y = 28.
            val adult = Path().apply {
                moveTo(offset + iconUnit * 6.5f, offset + iconUnit * 28f)
                cubicTo(
                    offset + iconUnit * 6.5f,
                    offset + iconUnit * 24f,
                    offset + iconUnit * 9.2f,
                    offset + iconUnit * 21.6f,
                    offset + iconUnit * 12.5f,
                    offset + iconUnit * 21.6f,
                )
                cubicTo(
                    offset + iconUnit * 15.8f,
                    offset + iconUnit * 21.6f,
                    offset + iconUnit * 18.5f,
                    offset + iconUnit * 24f,
                    offset + iconUnit * 18.5f,
                    offset + iconUnit * 28f,
                )
                close()
            }
            drawPath(adult, Color.White)

            // The child body uses the same mound shape, spanning 17.6..26.4. It overlaps the
            // adult's right edge at 18.5, and because both are white the overlap merges into one
            // shape.
            val child = Path().apply {
                moveTo(offset + iconUnit * 17.6f, offset + iconUnit * 28f)
                cubicTo(
                    offset + iconUnit * 17.6f,
                    offset + iconUnit * 25f,
                    offset + iconUnit * 19.6f,
                    offset + iconUnit * 23.1f,
                    offset + iconUnit * 22f,
                    offset + iconUnit * 23.1f,
                )
                cubicTo(
                    offset + iconUnit * 24.4f,
                    offset + iconUnit * 23.1f,
                    offset + iconUnit * 26.4f,
                    offset + iconUnit * 25f,
                    offset + iconUnit * 26.4f,
                    offset + iconUnit * 28f,
                )
                close()
            }
            drawPath(child, Color.White)
        }

        // Plus pin, bottom-right, separated from the tile by a white ring.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = pinInset + pinBorder, y = pinInset + pinBorder)
                .size(pinSize + pinBorder * 2)
                .background(Color.White, CircleShape)
                .testTag("household-add-pin"),
            contentAlignment = Alignment.Center,
        ) {
            // The tinted disc is pinBorder smaller on each side than its white parent, which
            // leaves a white ring of exactly pinBorder around it.
            Box(
                modifier = Modifier
                    .size(pinSize)
                    .background(Color(0xFFCDEFF0), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(modifier = Modifier.size(plusSize)) {
                    // The stroke width is 16% of the plus canvas: at 56 dp that is 14 dp * 0.16 =
                    // 2.24 dp. Round caps extend each arm by half that width past its endpoints.
                    val strokeWidth = this.size.minDimension * 0.16f
                    drawLine(
                        color = Color(0xFF0A5F69),
                        start = Offset(this.size.width / 2f, 0f),
                        end = Offset(this.size.width / 2f, this.size.height),
                        strokeWidth = strokeWidth,
                        cap = StrokeCap.Round,
                    )
                    drawLine(
                        color = Color(0xFF0A5F69),
                        start = Offset(0f, this.size.height / 2f),
                        end = Offset(this.size.width, this.size.height / 2f),
                        strokeWidth = strokeWidth,
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
}
