/*
 * Builds the app's root composable. TikramApp gets or creates the flow model and holds the chosen
 * language in remembered state, seeded from the session or the device locale, then passes it to
 * AppShell. AppShell pushes that language into the application locales, wraps the UI in the locale
 * and the client version gate, and shows the main flow only when showFlow is true.
 */
package om.tikram.app

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.core.os.ConfigurationCompat
import androidx.core.os.LocaleListCompat
import om.tikram.app.data.session.AppLanguageSelection
import om.tikram.app.data.session.SessionStore
import om.tikram.app.design.AppLanguage
import om.tikram.app.design.TikramLocale
import om.tikram.app.feature.update.ClientVersionGate
import om.tikram.app.flow.FlowModel
import om.tikram.app.navigation.MainFlowApp

@Composable
fun deviceLanguage(): String {
    val configuration = LocalContext.current.resources.configuration
    // Takes the first locale in the configuration, which is the device's preferred one.
    val locale = ConfigurationCompat.getLocales(configuration)[0]
    return AppLanguage.fromDeviceLocale(locale)
}

@Composable
private fun ApplyApplicationLocales(language: String) {
    // Previews skip changing the process-wide application locales.
    if (LocalInspectionMode.current) return
    val tag = AppLanguage.localeTag(language)
    // The lambda is remembered per tag, so a new one is made only when the language changes.
    val apply: () -> Unit = remember(tag) {
        {
            runCatching {
                val next = LocaleListCompat.forLanguageTags(tag)
                // Sets locales only when the tag lists differ, and runCatching swallows any
                // failure.
                if (AppCompatDelegate.getApplicationLocales().toLanguageTags() != next.toLanguageTags()) {
                    AppCompatDelegate.setApplicationLocales(next)
                }
            }
        }
    }
    SideEffect(apply)
}

@Composable
fun TikramApp(
    session: SessionStore,
    modelOverride: FlowModel? = null,
    showFlow: Boolean = true,
) {
    val context = LocalContext.current
    val model = modelOverride ?: remember {
        FlowModel.get(context.applicationContext, session)
    }
    val device = deviceLanguage()
    // Seeded once: a stored session language wins over the device language, and later device
    // changes do not reset it.
    val language = remember {
        mutableStateOf(session.language?.let { AppLanguage.fromDevice(it) } ?: device)
    }
    val languageScope = rememberCoroutineScope()
    val languageSelection = remember(model.backend.session, session) {
        AppLanguageSelection(session, model.backend.session, languageScope)
    }

    val onLanguage: (String) -> Unit = remember(languageSelection) {
        { chosen ->
            language.value = chosen
            // Local state is set before select, so the shell recomposes with the new language.
            languageSelection.select(chosen)
        }
    }

    AppShell(language.value, onLanguage, model, session, showFlow)
}

@Composable
fun AppShell(
    language: String,
    onLanguage: (String) -> Unit,
    model: FlowModel,
    session: SessionStore,
    showFlow: Boolean = true,
) {
    ApplyApplicationLocales(language)
    TikramLocale(language) {
        ClientVersionGate(model, session) {
            // The gate still wraps the tree when showFlow is false, and only the main flow is left
            // out.
            if (showFlow) {
                MainFlowApp(model, language = language, onLanguage = onLanguage)
            }
        }
    }
}
