/*
 * Two Compose pieces that each draw an 18 dp icon beside a TikramRichText built by boldLead, with
 * colours read from LocalTikramColors. LockRow always shows the lock icon in ink3 and puts the
 * reason after a middle dot. NoticeCard maps its PillKind to a background, text and icon colour,
 * then places the row inside a TikramCard that also receives onClick.
 */
package om.tikram.app.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// A row with a lock icon, a bold title and the reason after it.
@Composable
fun LockRow(title: String, why: String, modifier: Modifier = Modifier) {
    val c = LocalTikramColors.current
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The row aligns children to the top, so the 2 dp top padding lowers the icon toward the
        // first line of text.
        TikramIcon(IconName.lock, c.ink3, 18.dp, Modifier.padding(top = 2.dp))
        // Weight 1f gives the text the remaining width, so long reasons wrap beside the icon.
        TikramRichText(boldLead(title, "· $why"), TikramType.bodyMedium, Modifier.weight(1f), c.ink)
    }
}

// A coloured status or info card: icon + bold line + details, optionally tappable.
@Composable
fun NoticeCard(
    title: String,
    body: String,
    icon: IconName,
    modifier: Modifier = Modifier,
    kind: PillKind? = PillKind.Neutral,
    onClick: (() -> Unit)? = null,
) {
    val c = LocalTikramColors.current
    // Neutral and a null kind both fall to else, giving cardLow, ink and a primary icon. Honey
    // uses honeyText for both text and icon.
    val (bg, ink, iconInk) = when (kind) {
        PillKind.Ok -> Triple(c.successContainer, c.onSuccessContainer, c.success)
        PillKind.Info -> Triple(c.infoContainer, c.infoText, c.info)
        PillKind.Ember -> Triple(c.emberContainer, c.emberText, c.ember)
        PillKind.Honey -> Triple(c.honeyContainer, c.honeyText, c.honeyText)
        else -> Triple(c.cardLow, c.ink, c.primary)
    }
    TikramCard(
        modifier = modifier,
        radius = 18.dp,
        color = bg,
        padding = 16.dp,
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TikramIcon(icon, iconInk, 18.dp, Modifier.padding(top = 2.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TikramRichText(boldLead(title, body), TikramType.bodyMedium, color = ink)
            }
        }
    }
}
