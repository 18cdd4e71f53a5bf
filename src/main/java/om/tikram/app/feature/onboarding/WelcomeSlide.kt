package om.tikram.app.feature.onboarding

import androidx.annotation.StringRes
import om.tikram.app.design.IconName

/** One welcome slide: the headline, the promise line and the hero icon. */
internal class WelcomeSlide(
    @StringRes val headline: Int,
    @StringRes val promise: Int,
    val hero: IconName,
)
