package om.tikram.app.design

import android.content.Context
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.ConfigurationCompat
import java.util.Locale
import om.tikram.app.R

/**
 * The Rubik family in its bundled weights, used by the `display` roles.
 */
val Rubik = FontFamily(
    RubikInstance(FontWeight.Medium),
    RubikInstance(FontWeight.SemiBold),
    RubikInstance(FontWeight.Bold),
    RubikInstance(FontWeight.ExtraBold),
)

/**
 * Builds a Rubik [Typeface] at [weight]: via [RubikApi29] on API 29+, otherwise from the
 * variable font with a `wght` variation (API 26+), or a bold style for heavy weights before that.
 */
fun rubikTypeface(context: Context, weight: Int): Typeface? {
    if (Build.VERSION.SDK_INT >= 29) {
        // Any failure from RubikApi29, thrown or null, falls through to the variable-font path
        // instead of failing.
        val typeface = runCatching { RubikApi29.build(context, weight) }.getOrNull()
        if (typeface != null) return typeface
    }
    val base = ResourcesCompat.getFont(context, R.font.rubik_variable) ?: return null
    if (Build.VERSION.SDK_INT >= 26) {
        val paint = Paint().apply {
            setTypeface(base)
            // The weight goes straight into the variation string, so 650 gives "'wght' 650"; the
            // typeface is then read back from the paint.
            setFontVariationSettings("'wght' $weight")
        }
        val typeface = paint.typeface
        if (typeface != null) return typeface
    } else if (weight >= 600) {
        return Typeface.create(base, Typeface.BOLD)
    }
    return base
}

/**
 * IBM Plex Sans Arabic, the face for every role that is neither `display` nor `mono`.
 */
val PlexSansArabic = FontFamily(
    androidx.compose.ui.text.font.Font(R.font.ibm_plex_sans_arabic_regular, FontWeight.Normal),
    androidx.compose.ui.text.font.Font(R.font.ibm_plex_sans_arabic_medium, FontWeight.Medium),
    androidx.compose.ui.text.font.Font(R.font.ibm_plex_sans_arabic_semibold, FontWeight.SemiBold),
    androidx.compose.ui.text.font.Font(R.font.ibm_plex_sans_arabic_bold, FontWeight.Bold),
)

/**
 * IBM Plex Mono, used by the `mono` roles.
 */
val PlexMono = FontFamily(
    Font(R.font.ibm_plex_mono, FontWeight.Normal),
    Font(R.font.ibm_plex_mono_medium, FontWeight.Medium),
)

// Default text style from the bodyLarge token, without font padding so the line height
// is exactly the token's.
val TikramTextStyle: TextStyle =
    TikramType.bodyLarge
        .run {
            // This top-level value is built once on first use, and Trim.None keeps the full line
            // height above the first line and below the last.
            TextStyle(
                fontSize = size,
                fontWeight = FontWeight(weight),
                fontFamily = fontFamilyFor(family),
                lineHeight = lineHeight,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Proportional,
                    trim = LineHeightStyle.Trim.None,
                ),
            )
        }

/**
 * Resolves a family name from [TikramType] to its [FontFamily]: `display` is [Rubik],
 * `mono` is [PlexMono], and everything else is [PlexSansArabic].
 */
fun fontFamilyFor(family: String): FontFamily =
    when (family) {
        "display" -> Rubik
        "mono" -> PlexMono
        else -> PlexSansArabic
    }

/**
 * The root theme: provides the [TikramColors] for [dark] (defaulting to the system setting),
 * the adaptive window info, the default text style, the content color and the press indication.
 */
@Composable
fun TikramTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Colors are rebuilt only when dark flips, not on every recomposition.
    val colors = remember(dark) { TikramColors(dark) }
    val windowInfo = rememberAdaptiveWindowInfo()
    CompositionLocalProvider(
        LocalTikramColors provides colors,
        LocalAdaptiveWindowInfo provides windowInfo,
        // Body typography defaults — a bundled family at the token's own size.
        LocalTextStyle provides TikramTextStyle,
        // Content color follows onSurface so text without an explicit color doesn't
        // pick up a stray M3 default.
        LocalContentColor provides colors.onSurface,
        // One press affordance app-wide: the standard Material3 ripple.
        LocalIndication provides ripple(),
        content = content,
    )
}

/** The current theme's values, read as `TikramTheme.colors` beside the [TikramTheme] root. */
object TikramTheme {
    val colors: TikramColors
        @Composable @ReadOnlyComposable get() = LocalTikramColors.current
}

/**
 * Overrides the context, configuration and layout direction for [language]; with a null
 * [language], [content] is shown unchanged.
 */
@Composable
fun TikramLocale(language: String?, content: @Composable () -> Unit) {
    // With no language, the outer context, configuration and direction stay in effect.
    if (language == null) {
        content()
        return
    }
    val base = LocalContext.current
    val activity = LocalActivity.current
    val activityResultOwner = LocalActivityResultRegistryOwner.current
    val tag = AppLanguage.localeTag(language)
    // Keyed on the tag, not the language, so the configuration is rebuilt only when the tag or
    // base context changes.
    val configuration = remember(base, tag) {
        Configuration(base.resources.configuration).apply { setLocale(AppLanguage.displayLocale(language)) }
    }
    // Only use the localized context if its resources really resolve to the selected language.
    val overriddenContext = remember(base, configuration, tag) {
        contextForLocale(base, configuration, tag)
    }
    // Direction comes from the language, not from the locale set on the configuration.
    val layoutDirection = if (AppLanguage.isRtl(language)) {
        LayoutDirection.Rtl
    } else {
        LayoutDirection.Ltr
    }
    // The report is the tag and direction name joined by a colon, ending in ":Rtl" or ":Ltr".
    if (AppLocaleProbe.enabled) AppLocaleProbe.report = "$tag:${layoutDirection.name}"
    val localizedContent: @Composable () -> Unit = {
        CompositionLocalProvider(
            LocalActivity provides activity,
            LocalContext provides overriddenContext,
            LocalConfiguration provides configuration,
            LocalLayoutDirection provides layoutDirection,
            content = content,
        )
    }
    // Forward the activity result registry owner, when there is one, into the localized subtree.
    if (activityResultOwner != null) {
        CompositionLocalProvider(
            LocalActivityResultRegistryOwner provides activityResultOwner,
            content = localizedContent,
        )
    } else {
        localizedContent()
    }
}

private fun contextForLocale(base: Context, configuration: Configuration, tag: String): Context {
    // Any Throwable from building the context falls back to the unlocalized base context.
    val overridden = try {
        base.createConfigurationContext(configuration)
    } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
        return base
    }

    val resourceConfiguration = overridden.resources?.configuration
    val proved = resourceConfiguration != null &&
        speaks(ConfigurationCompat.getLocales(resourceConfiguration).get(0), tag)
    return if (proved) overridden else base
}

private fun speaks(actual: Locale?, tag: String): Boolean {
    if (actual == null) return false
    val expected = Locale.forLanguageTag(tag)
    // Android may report Tagalog (`tl`) as Filipino (`fil`); other tags must match the
    // language and, if the tag has one, the script.
    if (tag == "tl" && actual.language.equals("fil", true)) return true
    // Language matching ignores case and region: a "pt-BR" tag accepts a "pt-PT" locale, while
    // "sr-Latn" also requires the Latn script.
    if (!actual.language.equals(expected.language, true)) return false
    if (expected.script.isNotEmpty() && !actual.script.equals(expected.script, true)) return false
    return true
}
