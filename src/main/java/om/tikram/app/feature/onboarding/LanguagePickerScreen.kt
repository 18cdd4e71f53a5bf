package om.tikram.app.feature.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import java.util.Locale
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.Field
import om.tikram.app.design.HeadlineText
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.OptionCard
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/**
 * The language step: the language this phone suggests first, then each country with its
 * languages, filtered by a search over country and language names. Picking a row applies the
 * language at once; [onContinue] moves on. With [onBack] it is the settings entry, under an app
 * bar; without it, the onboarding step with its title.
 */
@Composable
internal fun LanguagePickerScreen(
    state: LanguageUiState,
    onLanguage: (String) -> Unit,
    onContinue: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    val chrome = LanguagePickerChrome.of(fromSettings = onBack != null)
    var query by rememberSaveable { mutableStateOf("") }
    val ui = LocalConfiguration.current.locales[0]
    val native = state.options.associate { it.code to it.native }
    val suggested = LanguagePickerCatalog.suggestedCode(Locale.getDefault())?.takeIf { it in native }

    // One row per language: its own-script name, glossed in the language the app now shows.
    @Composable
    fun LanguageRow(code: String) {
        val name = native.getValue(code)
        OptionCard(
            text = name,
            sub = languageGloss(code, name, ui, state.selected),
            selected = code == state.selected,
            onClick = { onLanguage(code) },
        )
    }

    TikramScreen {
        ScreenContent(
            topInset = statusBarInset(),
            nav = if (chrome.appBar) {
                { TikramAppBar(stringResource(R.string.ob02_title), onBack = onBack) }
            } else {
                null
            },
            primaryAction = { PrimaryButton(stringResource(R.string.ob02_continue), onContinue) },
        ) {
            if (chrome.startTitle) {
                HeadlineText(stringResource(R.string.ob02_title), color = LocalTikramColors.current.ink)
                BodyText(stringResource(R.string.ob02_sub), muted = true)
            }
            Field(
                label = stringResource(R.string.ob02_search),
                value = query,
                onValueChange = { query = it },
            )
            var shown = 0
            if (suggested != null &&
                LanguagePickerCatalog.matchesSuggested(suggested, native.getValue(suggested), query)
            ) {
                TikramText(stringResource(R.string.ob02_suggested), TikramType.labelLarge, color = LocalTikramColors.current.ink2)
                LanguageRow(suggested)
                shown++
            }
            LanguagePickerCatalog.countries.forEach { country ->
                val label = stringResource(country.label)
                val codes = country.codes.filter { code ->
                    code in native && LanguagePickerCatalog.matches(
                        country, code, native.getValue(code), query,
                        localizedCountry = label,
                        languageGloss = languageGloss(code, native.getValue(code), ui, ""),
                    )
                }
                if (codes.isNotEmpty()) {
                    TikramText("${country.flag} $label", TikramType.labelLarge, color = LocalTikramColors.current.ink2)
                    codes.forEach { LanguageRow(it) }
                    shown += codes.size
                }
            }
            if (shown == 0) BodyText(stringResource(R.string.ob02_none), muted = true)
        }
        HomeIndicatorMock()
    }
}
