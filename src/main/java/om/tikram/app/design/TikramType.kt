/*
 * Defines the app's text scale as named TextSpec values, each pairing a font-family key with a
 * weight, a size in sp, a line height and Latin tracking. Each key resolves to font names through
 * the families map. The specs fall into display and headline roles, body and label roles, and
 * numeric roles.
 */
package om.tikram.app.design

import androidx.compose.ui.unit.sp

/** Typography roles. */
object TikramType {
  /**
   * The keys "display", "body" and "mono" are the first argument of every spec below; no spec here
   * uses "hindi" or "fallbackArabic". The fallbackArabic value is one string holding two names
   * separated by "|".
   */
  val families: Map<String, String> = mapOf(
    "display" to "Rubik",
    "body" to "IBM Plex Sans Arabic",
    "mono" to "IBM Plex Mono",
    "hindi" to "Noto Sans Devanagari",
    "fallbackArabic" to "Noto Kufi Arabic | Noto Sans Arabic",
  )

  /** Whether the font files are bundled with the app. */
  const val bundleFonts: Boolean = true

  // ── Display (Rubik) ──
  val displayLarge = TextSpec("display", weight = 800, size = 56.sp, lineHeight = 64.sp, trackingLatin = 0f)
  /**
   * Weight drops from 800 to 600 as size shrinks from 56sp to 17sp, and line height stays 7 to 8sp
   * above size.
   */
  val displayMedium = TextSpec("display", weight = 800, size = 40.sp, lineHeight = 48.sp, trackingLatin = 0f)
  val displaySmall = TextSpec("display", weight = 700, size = 34.sp, lineHeight = 42.sp, trackingLatin = 0f)
  val headlineLarge = TextSpec("display", weight = 700, size = 28.sp, lineHeight = 36.sp, trackingLatin = 0f)
  val headlineMedium = TextSpec("display", weight = 700, size = 24.sp, lineHeight = 32.sp, trackingLatin = 0f)
  val headlineSmall = TextSpec("display", weight = 600, size = 20.sp, lineHeight = 28.sp, trackingLatin = 0f)
  val titleLarge = TextSpec("display", weight = 600, size = 17.sp, lineHeight = 24.sp, trackingLatin = 0f)

  // ── Body / UI (IBM Plex Sans Arabic) ──
  val titleMedium = TextSpec("body", weight = 600, size = 15.sp, lineHeight = 22.sp, trackingLatin = 0f)
  val titleSmall = TextSpec("body", weight = 600, size = 14.sp, lineHeight = 20.sp, trackingLatin = 0f)
  val bodyLarge = TextSpec("body", weight = 400, size = 16.sp, lineHeight = 26.sp, trackingLatin = 0f)
  /**
   * Sizes 14.5 and 12.5 are fractional sp values that sit between the 16, 14 and 12 steps.
   */
  val bodyMedium = TextSpec("body", weight = 400, size = 14.5.sp, lineHeight = 23.sp, trackingLatin = 0f)
  val bodySmall = TextSpec("body", weight = 400, size = 12.5.sp, lineHeight = 18.sp, trackingLatin = 0f)
  val labelLarge = TextSpec("body", weight = 500, size = 14.sp, lineHeight = 20.sp, trackingLatin = 0f)
  /**
   * Only labelMedium and labelSmall set nonzero tracking (0.5f).
   */
  val labelMedium = TextSpec("body", weight = 500, size = 12.sp, lineHeight = 16.sp, trackingLatin = 0.5f)
  val labelSmall = TextSpec("body", weight = 500, size = 11.sp, lineHeight = 16.sp, trackingLatin = 0.5f)

  // ── Numeric (IBM Plex Mono) ──
  val numLarge = TextSpec("mono", weight = 500, size = 56.sp, lineHeight = 60.sp, trackingLatin = 0f)
  val numMedium = TextSpec("mono", weight = 500, size = 22.sp, lineHeight = 28.sp, trackingLatin = 0f)
  val numSmall = TextSpec("mono", weight = 500, size = 13.sp, lineHeight = 18.sp, trackingLatin = 0f)
  /**
   * Unlike the specs above, priceLarge and pctLarge use the display family.
   */
  val priceLarge = TextSpec("display", weight = 800, size = 34.sp, lineHeight = 36.sp, trackingLatin = 0f)
  /**
   * Line height equals the 22sp size, so no leading is added.
   */
  val pctLarge = TextSpec("display", weight = 700, size = 22.sp, lineHeight = 22.sp, trackingLatin = 0f)

  /** Letter spacing for Arabic text: no extra tracking. */
  const val arabicLetterSpacing: Float = 0f
}
