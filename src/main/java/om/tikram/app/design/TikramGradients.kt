/*
 * Holds five two-stop linear gradient presets for one color scheme, chosen from the dark flag when
 * the object is built. Each property evaluates its if once at construction, so switching schemes
 * needs a new instance. Every preset has stops only at 0 and 1 and becomes a Brush through the
 * brush extension, sized to the area being drawn.
 */
package om.tikram.app.design

import androidx.compose.ui.graphics.Color

/**
 * Gradient presets for the light or the dark scheme (`dark`). Some presets are identical
 * in both schemes.
 */
public class TikramGradients(public val dark: Boolean) {
    /**
     * At 160° the brush extension's direction is about (0.342, 0.940), which runs down and
     * slightly toward the end side. On a 100×200 area the line reaches about 111 px each way from
     * the centre. Only this preset and honey differ between schemes.
     */
    public val hero: TikramGradient =
        if (dark) {
            TikramGradient(
                160f,
                listOf(
                    0f to Color(0xFF0F3B44),
                    1f to Color(0xFF0A2A38),
                ),
            )
        } else {
            TikramGradient(
                160f,
                listOf(
                    0f to Color(0xFF0E8A8E),
                    1f to Color(0xFF0A5C78),
                ),
            )
        }

    /**
     * At 135° the gradient runs diagonally from top-start to bottom-end. Both branches hold the
     * same stops, so the dark flag has no effect here.
     */
    public val ai: TikramGradient =
        if (dark) {
            TikramGradient(
                135f,
                listOf(
                    0f to Color(0xFF14B8C4),
                    1f to Color(0xFF2E6BE0),
                ),
            )
        } else {
            TikramGradient(
                135f,
                listOf(
                    // same in both schemes
                    0f to Color(0xFF14B8C4),
                    1f to Color(0xFF2E6BE0),
                ),
            )
        }

    /**
     * Only the start stop changes with the scheme; both schemes end at 0xFFE06A3A.
     */
    public val honey: TikramGradient =
        if (dark) {
            TikramGradient(
                135f,
                listOf(
                    0f to Color(0xFFF6B75A),
                    1f to Color(0xFFE06A3A),
                ),
            )
        } else {
            TikramGradient(
                135f,
                listOf(
                    0f to Color(0xFFF2B233),
                    1f to Color(0xFFE06A3A),
                ),
            )
        }

    /**
     * Both branches are identical, as are the two branches of safety below.
     */
    public val night: TikramGradient =
        if (dark) {
            TikramGradient(
                160f,
                listOf(
                    0f to Color(0xFF1E2F5C),
                    1f to Color(0xFF0F1A3A),
                ),
            )
        } else {
            TikramGradient(
                160f,
                listOf(
                    0f to Color(0xFF1E2F5C),
                    1f to Color(0xFF0F1A3A),
                ),
            )
        }

    public val safety: TikramGradient =
        if (dark) {
            TikramGradient(
                160f,
                listOf(
                    0f to Color(0xFFD9531E),
                    1f to Color(0xFFB3400E),
                ),
            )
        } else {
            // same
            TikramGradient(
                160f,
                listOf(
                    0f to Color(0xFFD9531E),
                    1f to Color(0xFFB3400E),
                ),
            )
        }
}
