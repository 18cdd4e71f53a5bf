package om.tikram.app.feature.places

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * A dialog that renders in the APP'S locale, not the window's.
 *
 * A bare [Dialog] renders in the window's configuration, so its content may not follow
 * the app's locale.
 *
 * Capture the APP's configuration and context HERE and put them back inside the dialog.
 * Taken inside the dialog they would be the dialog's own.
 */
@Composable
fun AppLocaleDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(
        dismissOnClickOutside = false,
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false,
    ),
    content: @Composable (Context) -> Unit,
) {
    val appContext = LocalContext.current
    val appConfiguration = LocalConfiguration.current
    // By default an outside tap does not dismiss, but back presses still reach onDismissRequest.
    Dialog(onDismissRequest = onDismissRequest, properties = properties) {
        // The configuration is restored for the whole tree. Scoping it to just the context
        // would leave configuration-sensitive composables below it reading the dialog's.
        KeepAppLocale(appContext, appConfiguration, content)
    }
}

/**
 * appContext and appConfiguration must be captured outside the dialog window; read inside it, they
 * would already be the window's.
 */
@Composable
fun KeepAppLocale(
    appContext: Context,
    appConfiguration: Configuration,
    content: @Composable (Context) -> Unit,
) {
    // This is read before the provider below replaces it. So content receives the dialog window's
    // context, while LocalContext inside gives the app's.
    val windowContext = LocalContext.current
    CompositionLocalProvider(
        LocalContext provides appContext,
        LocalConfiguration provides appConfiguration,
    ) {
        content(windowContext)
    }
}
