package om.tikram.app.flow

import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** Whether the visit screens offer a phone call: only on a device that can place one. */
@Composable
internal fun visitCallShown(): Boolean =
    LocalContext.current.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
