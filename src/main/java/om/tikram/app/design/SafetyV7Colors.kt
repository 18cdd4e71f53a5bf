package om.tikram.app.design

import androidx.compose.ui.graphics.Color

/** Ember and safe accent colours for Safety v7. */
object SafetyV7Colors {
    /**
     * Each value is 0xAARRGGBB with alpha FF, so every colour is fully opaque.
     */
    val ember = Color(0xFFC2410C)
    val emberDeep = Color(0xFFB3400E)
    val emberHi = Color(0xFFD9531E)
    val safe = Color(0xFF16A34A)
    val safeDeep = Color(0xFF15803D)
}
