package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.CardHeader
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.HypothesisMeter
import om.tikram.app.design.SelfTestCard
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramLine
import om.tikram.app.design.TimerRing
import om.tikram.app.design.WaterMeterIllustration
import om.tikram.app.design.statusBarInset

/**
 * The self-test screen's content inside its [screen]: the tests the assistant asked for, each
 * answered with one of its options, then the causes as they stand and the assistant's line.
 */
@Composable
internal fun selfTestScreenContent(
    onBack: () -> Unit,
    state: SelfTestUiState,
    onResult: (String, String) -> Unit,
    screen: BoxScope,
) = with(screen) {
    // The app bar stays put; only the tests below it scroll.
    Column(modifier = Modifier.fillMaxSize()) {
        Spacer(Modifier.height(statusBarInset()))
        TikramAppBar(
            title = stringResource(R.string.akt_title),
            eyebrow = stringResource(R.string.akt_sub),
            onBack = onBack,
            action = { AiMark(thinking = state.thinking) },
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            for (test in state.tests) {
                // The test's id goes with the chosen option, so the answer lands on its card.
                SelfTestCard(
                    instruction = test.instruction,
                    result = test.result,
                    options = test.options,
                    note = test.note,
                    onResult = { onResult(test.id, it) },
                ) {
                    when (test.kind) {
                        SelfTestKind.WaterMeter -> WaterMeterIllustration(
                            contentDescription = stringResource(R.string.akt_meter_described),
                        )
                        SelfTestKind.Timer -> TimerRing(
                            progress = test.ringProgress,
                            minutes = test.ringLabel,
                            seconds = test.ringSub,
                        )
                    }
                }
            }
            TikramCard(padding = 16.dp) {
                CardHeader(stringResource(R.string.akt_meterT))
                HypothesisMeter(state.hypotheses)
            }
            state.line?.let {
                TikramLine(it, modifier = Modifier.padding(top = 28.dp, bottom = 22.dp), done = true)
            }
        }
    }
    HomeIndicatorMock()
}
