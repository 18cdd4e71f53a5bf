/*
 * Two Compose views tell the user about an app update: a full-screen layout with a single update
 * action and a card with update and later actions. Neither holds any state. The caller passes the
 * message text and gets button taps back through the lambdas, while titles and button labels come
 * from string resources.
 */
package om.tikram.app.feature.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.OutlineButton
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/** Full screen that blocks the app until the user updates; the update button sits in the bottom bar. */
@Composable
fun UpdateRequiredScreen(message: String, onUpdate: () -> Unit) {
    // Theme colours are read once here so the title and message can use the ink and ink2 tones.
    val colors = LocalTikramColors.current
    TikramScreen {
        // The update button goes in the bottom bar slot, not in the scrolling content, so it stays
        // in place however long the message is.
        ScreenContent(
            statusBarInset = statusBarInset(),
            bottomBar = {
                PrimaryButton(stringResource(R.string.update_button), onUpdate)
            },
        ) {
            // The 48dp gap pushes the title down from the top, and the 12dp spacer below separates
            // it from the message.
            Spacer(Modifier.height(48.dp))
            TikramText(stringResource(R.string.update_title), type = TikramType.headlineSmall, color = colors.ink, weight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            TikramText(message, type = TikramType.bodyLarge, color = colors.ink2)
        }
    }
}

/** A dismissible "update available" card with update and later actions. */
@Composable
fun UpdateNudge(
    message: String,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalTikramColors.current
    // Modifier order matters here. Scrolling wraps everything, so a tall card can still be
    // reached. The first 16dp padding and the navigation-bar inset sit outside the rounded
    // background as a margin. The later 20dp padding insets the content inside it, placing the
    // text 36dp from the Column's edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .navigationBarsPadding()
            .background(colors.card, RoundedCornerShape(28.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TikramText(stringResource(R.string.update_nudge_title), type = TikramType.titleLarge, color = colors.ink, weight = FontWeight.Bold)
        TikramText(message, type = TikramType.bodyLarge, color = colors.ink2)
        PrimaryButton(stringResource(R.string.update_button), onUpdate, modifier = Modifier.fillMaxWidth())
        // The later button only calls onLater, so the caller decides whether the card is
        // dismissed.
        OutlineButton(stringResource(R.string.update_nudge_later), onLater, modifier = Modifier.fillMaxWidth())
    }
}
