/*
 * Two Compose screens that draw state objects passed in by their callers and report user actions
 * back through callbacks. Apart from scroll position, they keep no state of their own.
 * SelfTestScreen shows one card per self-test, with an illustration chosen by the test's kind,
 * followed by a hypothesis meter and an optional closing line. PhotoScreen shows a placeholder
 * image frame with a scanning bar and a status row. Once a result exists, it also shows the
 * recognised value and its glossary rows. In both screens, HomeIndicatorMock is drawn after the
 * main column inside TikramScreen.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import om.tikram.app.R
import om.tikram.app.design.CardHeader
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.HypothesisMeter
import om.tikram.app.design.IconGlyph
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.OcrConfidence
import om.tikram.app.design.OcrRow
import om.tikram.app.design.SelfTestCard
import om.tikram.app.design.T
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramLine
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TimerRing
import om.tikram.app.design.WaterMeterIllustration
import om.tikram.app.design.statusBarInset

@Composable
fun SelfTestScreen(
  state: SelfTestUiState,
  onResult: (id: String, value: String) -> Unit,
  onBack: () -> Unit,
) {
  TikramScreen {
    Column(modifier = Modifier.fillMaxSize()) {
      Spacer(Modifier.height(statusBarInset()))
      TikramAppBar(
          title = stringResource(R.string.akt_title),
          eyebrow = stringResource(R.string.akt_sub),
          onBack = onBack,
          action = { AiMark(thinking = state.thinking) },
      )
      // Scrollable list of the self-tests, followed by the hypothesis meter.
      Column(
          modifier =
              Modifier.weight(1f)
                  .verticalScroll(rememberScrollState())
                  .padding(horizontal = 16.dp),
          verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // Cards follow the order of state.tests. An empty list leaves only the meter card and the
        // optional line.
        for (test in state.tests) {
          // The card's onResult lambda captures test.id, so the caller receives the pair (id,
          // value) even though the card only reports the value.
          SelfTestCard(
              instruction = test.instruction,
              result = test.result,
              options = test.options,
              note = test.note,
              onResult = { onResult(test.id, it) },
          ) {
            when (test.kind) {
              SelfTestKind.WaterMeter -> {
                WaterMeterIllustration(
                    contentDescription = stringResource(R.string.akt_meter_described),
                )
              }
              // The ring's progress comes from ringProgress. ringLabel is passed as minutes and
              // ringSub as seconds.
              SelfTestKind.Timer -> {
                TimerRing(
                    progress = test.ringProgress,
                    minutes = test.ringLabel,
                    seconds = test.ringSub,
                )
              }
            }
          }
        }
        TikramCard(padding = 16.dp) {
          CardHeader(stringResource(R.string.akt_meterT))
          HypothesisMeter(candidates = state.hypotheses)
        }
        // The closing line is drawn only when state.line is non-null, and it is always drawn with
        // done = true.
        state.line?.let {
          TikramLine(
              it,
              modifier = Modifier.padding(top = 28.dp, bottom = 22.dp),
              done = true,
          )
        }
      }
    }
    HomeIndicatorMock()
  }
}

/**
 * When onLowConfidence is null, every glossary row gets a null onConfirm, so no confirm action is
 * offered.
 */
@Composable
fun PhotoScreen(
    state: PhotoUiState,
    onBack: () -> Unit,
    onLowConfidence: ((OcrRow) -> Unit)? = null,
) {
  val colors = LocalTikramColors.current
  TikramScreen {
    Column(verticalArrangement = Arrangement.spacedBy(T.spacing.lg)) {
      TikramAppBar("Foto auswerten", eyebrow = "on-device", onBack = onBack)
      // The frame fills the width at a 3:4 ratio, so a 360dp-wide screen gives a frame 480dp tall,
      // with rounded, clipped corners.
      Box(
          modifier =
              Modifier.fillMaxWidth()
                  .aspectRatio(3f / 4f)
                  .clip(RoundedCornerShape(T.radius.xl))
                  .background(colors.chip),
          contentAlignment = Alignment.Center,
      ) {
        // Offline-Placeholder: Symbol statt echtem Bild.
        TikramIcon(
            IconGlyph.Camera,
            modifier = Modifier.size(40.dp),
            tint = colors.dim,
            contentDescription = null,
        )
        // While state.scanning is true, a 2dp accent bar sits at the top edge. The same flag
        // drives the AiMark in the bottom row.
        if (state.scanning) {
          Box(
              Modifier.fillMaxWidth()
                  .height(2.dp)
                  .align(Alignment.TopStart)
                  .background(colors.accent)
          )
        }
        Row(
            modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          AiMark(thinking = state.scanning)
          Text("Modell liest …", style = T.type.mono, color = colors.textSoft)
        }
      }
      state.result?.let { result ->
        TikramCard(modifier = Modifier.fillMaxWidth()) {
          // A WaterMeter result gets the meter-reading title, and any other kind gets the
          // translated-poster title. The subtitle appears only when result.offline is true.
          CardHeader(
              title =
                  if (result.kind == PhotoResultKind.WaterMeter) "Zählerstand erkannt"
                  else "Plakat übersetzt",
              sub = if (result.offline) "Modell on-device" else null,
          )
          // Nothing is drawn here if value is null. When raw text is present, OcrConfidence shows
          // the value with it. Otherwise the value is shown bold at 18sp, and the slot text sits
          // 6dp to its right, or is empty when the slot is null.
          result.value?.let { value ->
            val raw = result.raw
            if (raw != null) OcrConfidence(value, concept = null, raw = raw, isValue = true)
            else Row {
              Text(
                  value,
                  style = T.type.ocr.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
                  color = colors.text,
              )
              Spacer(Modifier.width(6.dp))
              Text(result.slot.orEmpty(), style = T.type.ocr, color = colors.soft)
            }
          }
          Column(
              modifier = Modifier.padding(top = 10.dp),
              verticalArrangement = Arrangement.spacedBy(5.dp),
          ) {
            for (row in result.glossary) {
              // A missing translation is shown as an empty string. onConfirm wraps the callback in
              // a lambda that captures this row, so a tap reports that exact row.
              OcrRow(
                  original = row.original,
                  translated = row.translation.orEmpty(),
                  concept = row.concept,
                  important = row.important,
                  state = row.state,
                  stateLabel = row.stateLabel,
                  onConfirm = onLowConfidence?.let { cb -> { cb(row) } },
              )
            }
          }
        }
      }
    }
    HomeIndicatorMock()
  }
}
