/*
 * Renders the onboarding step where the user tunes style preferences and passes each slider change
 * to onChange, leaving saving to the caller. The sliders and both action buttons are enabled only
 * when ready is true and saving is false, so editing and submitting are locked while a save runs.
 * A null style shows a loading title in place of the sliders, and a non-null error adds a banner
 * above them. The title's type size steps down as the system font scale grows.
 */
package om.tikram.app.feature.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.design.BackButton
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TextSpec
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink
import om.tikram.app.design.isLargeFont
import om.tikram.app.design.statusBarInset
import om.tikram.app.feature.roles.StyleSliders

/**
 * Set up your style.
 *
 * Four style dimensions, each picked as a named notch on a slider.
 */
@Composable
fun SetupStyleScreen(
    style: StylePreferences?,
    ready: Boolean,
    saving: Boolean,
    error: SetupStyleError?,
    onChange: (StylePreferences) -> Unit,
    onContinue: () -> Unit,
    onKeepDefaults: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    val colors = LocalTikramColors.current
    val large = isLargeFont()

    TikramScreen {
        ScreenContent(
            topInset = statusBarInset(),
            horizontalPadding = 16.dp,
            topPadding = 0.dp,
            bottomPadding = 12.dp,
            nav = onBack?.let { back -> { BackButton(back) } },
            gap = 4.dp,
            primaryAction = {
                PrimaryButton(
                    stringResource(R.string.ob_style_cta),
                    onContinue,
                    enabled = ready && !saving,
                    loading = saving,
                )
                GhostButton(
                    stringResource(R.string.ob_style_keep),
                    onKeepDefaults,
                    enabled = ready && !saving,
                )
            },
        ) {
            Spacer(Modifier.height(if (large) 8.dp else 12.dp))
            TikramText(
                stringResource(R.string.ob_style_title),
                style = setupTitleSpec(),
                color = colors.ink,
            )
            BodyText(
                stringResource(R.string.ob_style_sub),
                centered = true,
            )

            // The first let maps each error case to its message and the second shows it in a
            // Banner, giving Offline the offline kind and Failed the error kind. When error is
            // null, both lets short-circuit and no banner is drawn.
            error
                ?.let { err ->
                    when (err) {
                        SetupStyleError.Offline -> stringResource(R.string.ob_style_err_offline)
                        SetupStyleError.Failed -> stringResource(R.string.ob_style_err_failed)
                    }
                }?.let { message ->
                    Banner(
                        message,
                        kind = if (error == SetupStyleError.Offline) BannerKind.Offline else BannerKind.Error,
                    )
                }

            // While style is null there is nothing to edit, so the loading title takes the
            // sliders' place.
            if (style == null) {
                TikramText(stringResource(R.string.ob_style_loading), style = TikramType.titleLarge, color = colors.ink)
            } else {
                // Same style sliders as the roles style screen.
                StyleSliders(style, enabled = ready && !saving, onChange = onChange)
            }
        }
        // Placed after ScreenContent inside TikramScreen, so it sits outside the content column
        // and its action buttons.
        HomeIndicatorMock()
    }
}

/**
 * Composable because it reads the font scale from LocalDensity. The thresholds are checked from
 * largest down: a scale of 1.5 fails the 2 check but passes 1.3, giving headlineLarge, while a
 * scale of 1.0 falls through to displaySmall.
 */
@Composable
private fun setupTitleSpec(): TextSpec {
    val scale = LocalDensity.current.fontScale
    return when {
        scale >= 2f -> TikramType.headlineMedium
        scale >= 1.3f -> TikramType.headlineLarge
        else -> TikramType.displaySmall
    }
}
