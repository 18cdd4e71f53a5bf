package om.tikram.app.flow

import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

/** The WhatsApp apps a sign-in code can be read in. */
private val WHATSAPP_PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")

/**
 * Elapsed-realtime ms, read again every second, so countdowns on the sign-in steps move while
 * they are on screen.
 */
@Composable
internal fun rememberElapsedClock(): State<Long> = produceState(SystemClock.elapsedRealtime()) {
    while (true) {
        delay(1_000L)
        value = SystemClock.elapsedRealtime()
    }
}

/** Whether the WhatsApp way in is offered: only where WhatsApp is on this phone. */
@Composable
internal fun whatsAppSignInShown(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        WHATSAPP_PACKAGES.any { name ->
            try {
                context.packageManager.getPackageInfo(name, 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
