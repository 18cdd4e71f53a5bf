/*
 * Shows the model's current notice as a rounded text bubble at the bottom of a box and clears it
 * after three and a half seconds. Callers pass the BoxScope because the text needs its align
 * modifier. Writing a new notice to the model while one is showing replaces the text and starts a
 * fresh wait.
 */
package om.tikram.app.flow

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import om.tikram.app.design.LocalTikramColors

/** How long a notice stays on screen. */
private const val NOTICE_SHOWN_MS = 3_500L

/** Shows [FlowModel.notice] at the bottom of [scope] for a while, then clears it. */
@Composable
fun NoticeToast(scope: BoxScope, model: FlowModel) {
    // When the notice is null, returning here also removes the effect below, which cancels any
    // pending wait.
    val notice = model.notice ?: return
    // Only this notice is cleared: a newer one set meanwhile restarts the wait.
    LaunchedEffect(notice) {
        delay(NOTICE_SHOWN_MS)
        if (model.notice == notice) model.notice = null
    }
    val colors = LocalTikramColors.current
    // A resource id wins over raw text, and its args are spread as format arguments; with neither,
    // the bubble shows an empty string.
    val text = notice.res?.let { stringResource(it, *notice.args.toTypedArray()) } ?: notice.text.orEmpty()
    with(scope) {
        // The outer padding keeps the bubble off the screen edges, and the inner padding spaces
        // the text inside the drawn background.
        Text(
            text = text,
            color = colors.inverseOnSurface,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 32.dp)
                .background(colors.inverseSurface, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
        )
    }
}
