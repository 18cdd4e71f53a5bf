package om.tikram.app.design

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The tokens actually emitted for the current scheme. Default = light. */
val LocalTikramColors: ProvidableCompositionLocal<TikramColors> = staticCompositionLocalOf { TikramColors(dark = false) }
