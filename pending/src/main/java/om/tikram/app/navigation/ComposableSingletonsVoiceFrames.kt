/*
 * Holds one stored composable lambda that shows a VoiceToast with the too-short message, padded 24
 * dp on each horizontal side.
 */
package om.tikram.app.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import om.tikram.app.R
import om.tikram.app.feature.voice.VoiceToast

@Suppress("ktlint:standard:backing-property", "ktlint:standard:max-line-length", "ktlint:standard:property-naming")
internal object ComposableSingletonsVoiceFramesKt {
    internal val `lambda$_1455907880`: @Composable () -> Unit = {
        VoiceToast(
            stringResource(R.string.vc_tooShort), Modifier.padding(horizontal = 24.dp)
        )
    }
}
