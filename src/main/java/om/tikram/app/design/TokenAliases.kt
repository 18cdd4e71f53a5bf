package om.tikram.app.design

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Semantic aliases over the raw tokens, named the way the mockups' CSS
 * variables spell them.
 */

// ---- Colour aliases --------------------------------------------------------

/** App chrome background (`--ground`). */
val TikramColors.ground: Color get() = surface

/** Faint fill / raised card (`--card-low`). */
val TikramColors.cardLow: Color get() = surfaceContainerLow

/** Quiet divider (`--line-soft`). */
val TikramColors.lineSoft: Color get() = surfaceVariant

/** Stronger divider (`--line-2`). */
val TikramColors.line2: Color get() = outlineVariant

/** Body text (`--ink`). */
val TikramColors.ink: Color get() = onSurface

/** Secondary text (`--ink-2`). */
val TikramColors.ink2: Color get() = onSurfaceVariant

/** Captions / hairlines (`--ink-3`). */
val TikramColors.ink3: Color get() = outline

/** Text on honey-tinted fills. */
val TikramColors.honeyText: Color get() = brassText

/** Ember pill text. */
val TikramColors.emberText: Color get() = onEmberContainer

/** Info pill text. */
val TikramColors.infoText: Color get() = category.plumb.text

/** Map stage surface (`--stage`). */
val TikramColors.stage: Color get() = surfaceContainerHigh

/** Brand gradients for this scheme. */
val TikramColors.gradients: TikramGradients get() = TikramGradients(dark)

/** The wordmark stroke (`--band-stroke`). */
val TikramColors.bandStroke: Color get() = onBand

/** The eye's accent on the spark band (`--band-eye`). */
val TikramColors.bandEye: Color get() = honey

/** Splash ground (`--splash-ground`): `primary` on light, `band` in dark. */
val TikramColors.splashGround: Color get() = if (dark) band else primary

/** White overlay for content inside the indigo band. */
val TikramColors.bandOverlay: Color get() = Color.White.copy(alpha = .16f)

/** Water on the map. */
val TikramColors.mapWater: Color get() = map.water

/** Faint route grid on the map. */
val TikramColors.mapGrid: Color get() = map.route.copy(alpha = .12f)

/** On-colour for a `success`-coloured surface (the saved-✓ button):
 * dark text (`#062D15`) in dark mode, white in light mode. */
val TikramColors.onSuccess: Color get() = if (dark) Color(0xFF062D15) else Color.White

// ---- Type aliases matching the HTML ----------------------------------------

/** `.wordmark` — arabic. */
val TikramType.wordmarkArabic get() = TextSpec("display", 700, 64.sp, 74.sp, 0f)

/** `.wordmark` — latin. */
val TikramType.wordmarkLatin get() = TextSpec("display", 600, 52.sp, 62.sp, 2f)

/** `.wordmark-secondary` — arabic. */
val TikramType.wordmarkSecondaryArabic get() = TextSpec("display", 600, 24.sp, 32.sp, 0f)

/** `.wordmark-secondary` — latin, 2.8sp letter spacing. */
val TikramType.wordmarkSecondaryLatin get() = TextSpec("display", 600, 20.sp, 32.sp, 2.8f)

/** `.wordmark.compact`. */
val TikramType.wordmarkArabicCompact get() = TextSpec("display", 700, 48.sp, 56.sp, 0f)

/** `.wordmark.minimal`. */
val TikramType.wordmarkArabicMinimal get() = TextSpec("display", 700, 40.sp, 46.sp, 0f)

/** `.wordmark-latin.compact`. */
val TikramType.wordmarkLatinCompact get() = TextSpec("display", 600, 40.sp, 48.sp, 1.5f)

/** `.wordmark-latin.minimal`. */
val TikramType.wordmarkLatinMinimal get() = TextSpec("display", 600, 32.sp, 38.sp, 1.2f)

/** `.greeting` (Home hello). */
val TikramType.greeting get() = TextSpec("display", 700, 26.sp, 33.sp, 0f)

/** `.lead` — lh 1.25 of the 20sp. */
val TikramType.lead get() = TextSpec("display", 700, 20.sp, 25.sp, 0f)

/** `.app-bar h1` (17 / lh 1.25). */
val TikramType.appBarTitle get() = TextSpec("display", 600, 17.sp, 21.sp, 0f)

/** `.section-title` (16 / lh 1.3). */
val TikramType.sectionTitle get() = TextSpec("display", 600, 16.sp, 21.sp, 0f)

/** `.card-title` (15 / 600 / lh 1.3). */
val TikramType.cardTitle get() = TextSpec("display", 600, 15.sp, 20.sp, 0f)

/** `.hero-name` (24 / 700). */
val TikramType.heroName get() = TextSpec("display", 700, 24.sp, 28.sp, 0f)

/** `.counter` (40 / 800 / lh 1.0). */
val TikramType.counter get() = TextSpec("display", 800, 40.sp, 40.sp, 0f)

/** `.price-money` (22 / 700 / lh 1.10). */
val TikramType.priceMedium get() = TextSpec("display", 700, 22.sp, 24.sp, 0f)

/** `.eyebrow`. */
val TikramType.eyebrow get() = TextSpec("body", 500, 11.5.sp, 15.sp, 0.7f)

/** `.pill`. */
val TikramType.pill get() = TextSpec("body", 600, 12.sp, 16.sp, 0f)

/** `.chip`. */
val TikramType.chip get() = TextSpec("body", 500, 14.sp, 18.sp, 0f)

/** `.yq-answer .chip` (12.5px). */
val TikramType.chipAi get() = TextSpec("body", 500, 12.5.sp, 16.sp, 0f)

/** `.btn` family (16 / 600). */
val TikramType.button get() = TextSpec("body", 600, 16.sp, 20.sp, 0f)

/** `.btn-ghost.small` (14 / 600). */
val TikramType.buttonSmall get() = TextSpec("body", 600, 14.sp, 18.sp, 0f)

/** `.tab-bar .tab` label (11.5 / 500). */
val TikramType.navLabel get() = TextSpec("body", 500, 11.5.sp, 14.sp, 0f)

/** `.cat-row .label` (11.5 / 500). */
val TikramType.catLabel get() = TextSpec("body", 500, 11.5.sp, 14.sp, 0f)

/** `.welcome-headline` — onboarding's centred first-run headline:
 * 30 / 700 / lh 37. */
val TikramType.welcomeHeadline get() = TextSpec("display", 700, 30.sp, 37.sp, 0f)

// ---- Shape / spacing / size aliases ----------------------------------------

/** Card radius — `extraLarge`. */
val TikramShapes.band: Dp get() = extraLarge

/** Field corner radius — `medium`. */
val TikramShapes.field: Dp get() = medium

/** Edge gutters — 20dp. */
val TikramSpacing.gutterWide: Dp get() = 20.dp

/** 8dp between-item gap. */
val TikramSpacing.gapSmall: Dp get() = 8.dp

/** Field / button height — 56dp. */
val TikramSizes.field: Dp get() = 56.dp

/** Standard vector icon — 24dp. */
val TikramSizes.icon: Dp get() = 24.dp

/** Compact inline vector icon — 16dp. */
val TikramSizes.iconSmall: Dp get() = 16.dp

/** The `.phone` 390 × 844 canvas — pre-measure previews + snapshots. */
val TikramSizes.phoneWidth: Dp get() = 390.dp
/**
 * Height of the same canvas; keep it paired with phoneWidth so previews keep the 390 × 844 ratio.
 */
val TikramSizes.phoneHeight: Dp get() = 844.dp

// ---- Motion: the launch-animation primitives -------------------------------

/** The launch easing — cubic-bezier(0.4, 0, 0.2, 1). */
val TikramMotion.Easing.fastOutSlowIn: Easing get() = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1.0f)

/** Launch timings, in milliseconds unless named `Dp`. */
val TikramMotion.Launch.iconTotal: Int get() = 840
/**
 * The right eye starts first and ends at 760 (520 + 240), while the left one is still moving.
 */
val TikramMotion.Launch.eyeRightStart: Int get() = 520
/**
 * 600 + eyeDuration 240 = 840, so the left eye ends exactly at iconTotal; change the two together.
 */
val TikramMotion.Launch.eyeLeftStart: Int get() = 600
val TikramMotion.Launch.eyeDuration: Int get() = 240
/**
 * The fade is half of eyeDuration, so the eye is fully opaque for the last 120ms of its move.
 */
val TikramMotion.Launch.eyeFade: Int get() = 120
val TikramMotion.Launch.band: Int get() = 500
/**
 * The word starts at 400 and ends at 900 (400 + 500), which lines up with interactiveAt.
 */
val TikramMotion.Launch.wordStart: Int get() = 400
val TikramMotion.Launch.wordDuration: Int get() = 500
/**
 * Same 120ms as eyeFade, so the eye and the word appear at the same rate.
 */
val TikramMotion.Launch.wordFade: Int get() = 120
val TikramMotion.Launch.secondaryStart: Int get() = 800
/**
 * Starts 60ms after secondaryStart, and with rise it settles at 1160 (860 + 300).
 */
val TikramMotion.Launch.taglineStart: Int get() = 860
val TikramMotion.Launch.rise: Int get() = 300
/**
 * A distance in dp, not milliseconds, even though the type is Int.
 */
val TikramMotion.Launch.riseDp: Int get() = 8
/**
 * 350 + sheetDuration 550 = 900, so the first sheet item lands at interactiveAt too.
 */
val TikramMotion.Launch.sheetStart: Int get() = 350
val TikramMotion.Launch.sheetDuration: Int get() = 550
/**
 * Each further sheet item starts 50ms after the one before: 350, 400, 450 and so on.
 */
val TikramMotion.Launch.sheetStagger: Int get() = 50
/**
 * A distance in dp, three times riseDp, so the sheet travels further than the text.
 */
val TikramMotion.Launch.sheetRiseDp: Int get() = 24
val TikramMotion.Launch.skipFade: Int get() = 150
/**
 * Both the word and the first sheet item finish here, so input opens once they are in place.
 */
val TikramMotion.Launch.interactiveAt: Int get() = 900
val TikramMotion.Launch.travel: Int get() = 350
val TikramMotion.Launch.exit: Int get() = 300
/**
 * Only this single fade runs on the reduced-motion path, in place of the staged timings above.
 */
val TikramMotion.Launch.reducedFade: Int get() = 200

/**
 * A fraction from 0 to 1, not a time.
 */
val TikramMotion.Launch.bandFraction: Float get() = 0.46f // the indigo band
/**
 * A fraction of the band itself, so it moves whenever bandFraction changes.
 */
val TikramMotion.Launch.markBandCentre: Float get() = 0.34f // glyphs sit high in the band
val TikramMotion.Launch.guideAlpha: Float get() = 0.22f // drawing guides

// ---- Other spellings of existing names ---------------------------------------

val localTikramColors get() = LocalTikramColors
val localFeedbackDockRegistry get() = LocalFeedbackDockRegistry
val localFeedbackDockEntryId get() = LocalFeedbackDockEntryId

