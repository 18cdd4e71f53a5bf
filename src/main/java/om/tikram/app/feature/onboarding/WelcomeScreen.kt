package om.tikram.app.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.line2
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.TikramIcon

/** The three welcome slides, in order. */
private val welcomeSlides = listOf(
    WelcomeSlide(R.string.ob03_h1, R.string.ob03_p1, IconName.chat),
    WelcomeSlide(R.string.ob03_h2, R.string.ob03_p2, IconName.shield),
    WelcomeSlide(R.string.ob03_h3, R.string.ob03_p3, IconName.house),
)

/**
 * Welcome slide [step] (0 to 2): its hero, headline and promise, with the page dots. [onNext]
 * turns the page (on the last it starts); [onSkip] goes straight on.
 */
@Composable
fun WelcomeScreen(step: Int, onNext: () -> Unit, onSkip: () -> Unit, onBack: (() -> Unit)?) {
    val slide = welcomeSlides[step.coerceIn(0, welcomeSlides.lastIndex)]
    val last = step >= welcomeSlides.lastIndex
    val c = LocalTikramColors.current
    OnboardingStep(
        title = stringResource(slide.headline),
        sub = stringResource(slide.promise),
        onBack = onBack,
        actions = {
            PrimaryButton(stringResource(if (last) R.string.ob03_start else R.string.ob03_next), onNext)
            if (!last) GhostButton(stringResource(R.string.ob03_skip), onSkip, fullWidth = true)
        },
    ) {
        TikramIcon(slide.hero, tint = c.primary, size = 96.dp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            welcomeSlides.indices.forEach { i ->
                Box(
                    Modifier.size(8.dp).background(if (i == step) c.primary else c.line2, CircleShape),
                )
            }
        }
    }
}
