package om.tikram.app.feature.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import om.tikram.app.design.BackButton
import om.tikram.app.design.BodyText
import om.tikram.app.design.HeadlineText
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.ink
import om.tikram.app.design.statusBarInset

/**
 * The frame every onboarding step shares: the back control when [onBack] is given, the [title]
 * and its [sub] line, the step's own [content], and its [actions] pinned at the bottom.
 */
@Composable
internal fun OnboardingStep(
    title: String,
    sub: String?,
    onBack: (() -> Unit)?,
    actions: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    TikramScreen {
        ScreenContent(
            topInset = statusBarInset(),
            topGap = if (onBack == null) 24.dp else 8.dp,
            nav = onBack?.let { back -> { BackButton(back) } },
            primaryAction = actions,
        ) {
            HeadlineText(title, color = LocalTikramColors.current.ink)
            if (sub != null) BodyText(sub, muted = true)
            content()
        }
        HomeIndicatorMock()
    }
}
