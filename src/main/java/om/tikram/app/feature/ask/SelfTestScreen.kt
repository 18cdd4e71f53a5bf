/*
 * Provides the self-test screen, which hands its state and callbacks to its content inside
 * TikramScreen, plus an app-bar mark that swaps between a static and a thinking logo.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import om.tikram.app.design.ThinkingMark
import om.tikram.app.design.TikramMark
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramSizes

/** الشعار في شريط العنوان: ثابت عند الخمول، و«يفكّر» حين يكون [thinking] صحيحًا. */
@Composable
internal fun AiMark(thinking: Boolean) {
    // The fixed-size centred box keeps the app-bar slot the same size whichever mark is drawn.
    Box(
        Modifier.size(TikramSizes.markAppBar),
        contentAlignment = Alignment.Center,
    ) {
        if (thinking) ThinkingMark(size = TikramSizes.markAppBar) else TikramMark(size = TikramSizes.markAppBar)
    }
}

@Composable
fun SelfTestScreen(
    state: SelfTestUiState,
    onBack: () -> Unit,
    onResult: (String, String) -> Unit,
) = TikramScreen { 
    // Passes along the receiver scope that TikramScreen supplies to this lambda.
    selfTestScreenContent(onBack, state, onResult, this) 
}
