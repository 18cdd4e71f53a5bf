/*
 * Opacity fractions from 0 to 1 for overlays in each component interaction state.
 */
package om.tikram.app.design

/**
 * State-layer opacities.
 */
object TikramStateLayer {
    const val hover = 0.08f
    const val focus = 0.10f
    const val pressed = 0.10f
    const val dragged = 0.16f
    const val disabledContainer = 0.12f
    const val disabledContent = 0.38f
}
