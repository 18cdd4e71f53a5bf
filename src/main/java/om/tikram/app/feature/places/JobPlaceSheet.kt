/*
 * Shows a full-screen scrim with a bottom sheet asking where the user works, offering one button
 * per saved home plus a one-off choice and a skip. Choosing a home reports only its id through
 * onSaved. The other two choices call onOnce or onSkip without passing any home data. When the
 * sheet appears it clears focus and hides the keyboard, and it keeps itself above the IME area.
 */
package om.tikram.app.feature.places

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import om.tikram.app.R
import om.tikram.app.data.model.Home
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.LocalTikramImeInsets
import om.tikram.app.design.Sheet
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.ink2

/**
 * The place-of-work question. Pick one of the saved homes to save it,
 * "Just for this order" leaves the account untouched, or skip.
 */
@Composable
internal fun JobPlaceSheet(
    homes: List<Home>,
    onSaved: (homeId: String) -> Unit,
    onOnce: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalTikramColors.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // Keyed on Unit, this runs once each time the sheet enters composition, not on recomposition.
    // The keyboard controller can be null, so hiding it is skipped in that case.
    LaunchedEffect(Unit) { focus.clearFocus(); keyboard?.hide() }
    // Uses the insets supplied through LocalTikramImeInsets when present, otherwise the platform
    // IME insets.
    val imeInsets = LocalTikramImeInsets.current ?: WindowInsets.ime
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.scrim)
            .windowInsetsPadding(imeInsets),
        contentAlignment = Alignment.BottomCenter,
    ) {
    // The caller's modifier is applied to the Sheet, not to the full-screen Box around it.
    Sheet(modifier = modifier) {
        TikramText(stringResource(R.string.pl_pick_title), TikramType.headlineSmall, color = colors.ink)
        BodyText(
            stringResource(R.string.pl_pick_sub),
            modifier = Modifier.padding(top = 8.dp),
            centered = true,
        )
        // Privacy note shown where the user picks: only the area is shown publicly.
        BodyText(
            stringResource(R.string.pl_public_area),
            color = colors.ink2,
            modifier = Modifier.padding(top = 8.dp),
        )
        Spacer(Modifier.height(12.dp))
        // An empty homes list yields no home buttons, leaving only the one-off and skip choices.
        homes.forEach { home ->
            val area = publicArea(home.area, home.wilayat).orEmpty()
            TonalButton(
                text = home.label?.takeIf { it.isNotBlank() } ?: stringResource(R.string.pl_use),
                supporting = area.takeIf { it.isNotBlank() },
                onClick = { onSaved(home.id) },
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // The account is left untouched for a one-off place.
        TonalButton(
            text = stringResource(R.string.pl_once),
            icon = IconName.pin,
            onClick = onOnce,
            modifier = Modifier.padding(top = 8.dp),
        )
        GhostButton(stringResource(R.string.pl_skip), onClick = onSkip, modifier = Modifier.padding(top = 8.dp))
    }
    }
}
