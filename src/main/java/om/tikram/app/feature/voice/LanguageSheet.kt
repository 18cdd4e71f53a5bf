package om.tikram.app.feature.voice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LinkText
import om.tikram.app.design.Sheet
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TitleText

/** Each voice language's name in its own script, by [om.tikram.app.voice.VoiceLanguage.code]. */
val NATIVE_NAMES: Map<String, String> = mapOf(
    "ar" to "العربية",
    "en" to "English",
    "hi" to "हिन्दी",
    "ml" to "മലയാളം",
    "ur" to "اردو",
    "bn" to "বাংলা",
    "fil" to "Filipino",
)

/**
 * The language a draft is written down in: one row per language, the [selected] one marked;
 * [onPick] names the row's code. [onKeepTyping] closes the sheet.
 */
@Composable
fun LanguageSheet(
    rows: List<LanguageRowUi>,
    selected: String?,
    onPick: (String) -> Unit,
    onKeepTyping: () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Sheet {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TitleText(stringResource(R.string.vc_pickLanguage), large = true)
                rows.forEach { row -> LanguageRow(row, selected = row.code == selected, selectable = true, onPick = onPick) }
                GhostButton(stringResource(R.string.vc_keepTyping), onKeepTyping, fullWidth = true)
            }
        }
    }
}

/**
 * One language: its name, its native name and whether this phone can write it down. In the
 * sheet ([selectable]) the whole row picks it; in settings only a downloadable row acts.
 */
@Composable
internal fun LanguageRow(row: LanguageRowUi, selected: Boolean = false, selectable: Boolean = false, onPick: (String) -> Unit) {
    Row(
        if (selectable) Modifier.clickable { onPick(row.code) } else Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            TitleText(row.name)
            BodyText(row.native, muted = true, small = true)
        }
        if (selected) TikramIcon(IconName.check)
        when (row.state) {
            LanguageRowState.OnPhone -> BodyText(stringResource(R.string.vc_langOnPhone), muted = true, small = true)
            LanguageRowState.Download -> LinkText(stringResource(R.string.vc_download)) { onPick(row.code) }
            LanguageRowState.Downloading -> BodyText(stringResource(R.string.vc_langDownloading), muted = true, small = true)
            LanguageRowState.Missing -> BodyText(stringResource(R.string.vc_langMissing), muted = true, small = true)
            LanguageRowState.Unknown -> Unit
        }
    }
}
