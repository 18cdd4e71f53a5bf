/*
 * Maps each SafetyHazard to a fixed set of resources: an icon, a headline, a subtitle and an
 * ordered list of steps, each with an optional condition. safetyCardV7 resolves that spec into
 * localized strings, while serverSafetyCardV7 builds the same card type from plain server text.
 * FitText draws text that shrinks to fit. It keeps a remembered word-fit state, renders the text
 * that state allows at a scaled size, and reports every layout result back to that state so later
 * compositions can change the scale, wrapping and line count.
 */
package om.tikram.app.design

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import om.tikram.app.R

internal const val SafetyBoardV7Tag = "safety-v7-breaker-board"
internal const val SafetyFooterSizingTag = "safety-footer-sizing-copy"

internal val safetyBandOverlap = 24.dp

/**
 * The getter builds new spec and step objects on every access. Steps given without a third
 * argument rely on the step constructor's default for their condition, and safetyCardV7 keeps each
 * list's order when it maps it.
 */
internal val SafetyHazard.spec: SafetyHazardSpec
  get() = when (this) {
    SafetyHazard.Fire -> SafetyHazardSpec(SafetyIcon.Fire, R.string.sv7_fire_head, R.string.sv7_fire_sub, listOf(
      SafetyStepRes(SafetyIcon.PeopleOut, R.string.sv7_fire_s1, R.string.sv7_fire_s1_cond),
      SafetyStepRes(SafetyIcon.NoTouch, R.string.sv7_fire_s2, R.string.sv7_fire_s2_cond),
      SafetyStepRes(SafetyIcon.NoWaterOnFire, R.string.sv7_fire_s3),
      SafetyStepRes(SafetyIcon.DoorClose, R.string.sv7_fire_s4)))
    SafetyHazard.Gas -> SafetyHazardSpec(SafetyIcon.Gas, R.string.sv7_gas_head, R.string.sv7_gas_sub, listOf(
      SafetyStepRes(SafetyIcon.NoFlame, R.string.sv7_gas_s1),
      SafetyStepRes(SafetyIcon.ValveClose, R.string.sv7_gas_s2, R.string.sv7_gas_s2_cond),
      SafetyStepRes(SafetyIcon.WindowOpen, R.string.sv7_gas_s3, R.string.sv7_gas_s3_cond),
      SafetyStepRes(SafetyIcon.Exit, R.string.sv7_gas_s4),
      SafetyStepRes(SafetyIcon.Phone9999, R.string.sv7_gas_s5, R.string.sv7_gas_s5_cond)))
    SafetyHazard.WaterElectric -> SafetyHazardSpec(SafetyIcon.WaterElectric, R.string.sv7_water_head, R.string.sv7_water_sub, listOf(
      SafetyStepRes(SafetyIcon.BoardWetNoTouch, R.string.sv7_water_s1, R.string.sv7_water_s1_cond),
      SafetyStepRes(SafetyIcon.BreakerOff, R.string.sv7_water_s2, R.string.sv7_water_s2_cond),
      SafetyStepRes(SafetyIcon.NoTouchLight, R.string.sv7_water_s3),
      SafetyStepRes(SafetyIcon.NoTouch, R.string.sv7_water_s4, R.string.sv7_water_s4_cond)))
    SafetyHazard.BiteSting -> SafetyHazardSpec(SafetyIcon.BiteSting, R.string.sv7_bite_head, R.string.sv7_bite_sub, listOf(
      SafetyStepRes(SafetyIcon.Phone9999, R.string.sv7_bite_s1, R.string.sv7_bite_s1_cond),
      SafetyStepRes(SafetyIcon.PersonStill, R.string.sv7_bite_s2),
      SafetyStepRes(SafetyIcon.NoCatch, R.string.sv7_bite_s3)))
    SafetyHazard.Injury -> SafetyHazardSpec(SafetyIcon.Injury, R.string.sv7_injury_head, R.string.sv7_injury_sub, listOf(
      SafetyStepRes(SafetyIcon.Phone9999, R.string.sv7_injury_s1, R.string.sv7_injury_s1_cond),
      SafetyStepRes(SafetyIcon.NoTouch, R.string.sv7_injury_s2, R.string.sv7_injury_s2_cond),
      SafetyStepRes(SafetyIcon.PersonStill, R.string.sv7_injury_s3, R.string.sv7_injury_s3_cond),
      SafetyStepRes(SafetyIcon.PressCloth, R.string.sv7_injury_s4, R.string.sv7_injury_s4_cond),
      SafetyStepRes(SafetyIcon.StayWith, R.string.sv7_injury_s5)))
  }

@Composable
internal fun safetyCardV7(hazard: SafetyHazard): SafetyCardV7 {
  // Read once per call, so the headline, the subtitle and every step all come from the same spec
  // instance.
  val spec = hazard.spec
  // Passed as a format argument to every step text, so a step can embed the number. Texts without
  // a placeholder ignore the extra argument, as standard string formatting does.
  val generalEmergencyNumber = stringResource(R.string.emergency_number_general)
  return SafetyCardV7(
    icon = spec.icon,
    headline = stringResource(spec.headline),
    sub = stringResource(spec.sub),
    steps = spec.steps.map { step ->
      SafetyStepV7(stringResource(step.text, generalEmergencyNumber), step.condition?.let { stringResource(it) }, step.icon)
    },
  )
}

/**
 * Blank entries are dropped before mapping, so for example ["Leave now", " ", ""] yields a card
 * with a single step.
 */
internal fun serverSafetyCardV7(title: String, sub: String, steps: List<String>): SafetyCardV7 =
  // Server steps are plain text without icon keys, so the card uses the generic warning icon.
  SafetyCardV7(SafetyIcon.Warning, title, sub, steps.filter(String::isNotBlank).map { SafetyStepV7(it) })

/**
 * Renders annotated text through the fit state, which may scale it down, shorten it, or change
 * wrapping and line count after it sees each layout.
 */
@Composable
internal fun FitText(
  text: AnnotatedString,
  spec: TextSpec,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  textAlign: TextAlign? = null,
  maxLines: Int = Int.MAX_VALUE,
  weight: FontWeight? = null,
) {
  val interFamily = fontFamilyFor(spec.family)
  // Lowest scale the fit state may shrink to, derived from this spec's font size.
  val emergencySafeMinimum = fitTextMinScale(spec.size)
  val fit = rememberWordFit(text.text, spec.size, maxLines, emergencySafeMinimum)
  // Can differ from the input when the fit state shortens the text, which is why the layout
  // callback is keyed on this value as well as on the original text.
  val visibleText = fit.shown(text)

  // Font size and line height share one scale factor, so spacing stays proportional: a 20sp spec
  // at scale 0.8 draws at 16sp. Arabic text gets no letter spacing, while other scripts use the
  // spec's Latin tracking.
  BasicText(
    text = visibleText,
    modifier = modifier.wordFit(fit, text.text),
    style = TextStyle(color = color, fontSize = spec.size * fit.scale, fontWeight = weight ?: FontWeight(spec.weight),
      fontFamily = interFamily,
      letterSpacing = if (isArabic(text.text)) 0.sp else spec.trackingLatin.sp,
      textAlign = textAlign ?: TextAlign.Unspecified, lineHeight = spec.lineHeight * fit.scale, lineBreak = getUnbrokenLineBreak(), hyphens = Hyphens.None),
    onTextLayout = remember(fit, text, visibleText) {
      { layout: TextLayoutResult ->
        // Report where the first word was split and whether the layout overflowed, so the fit state can adjust.
        fit.onLayout(text.text, firstWordSplit(layout, visibleText.text), layout.hasVisualOverflow)
      }
    },
    softWrap = fit.softWrap, maxLines = fit.lines(maxLines))
}

/**
 * Plain-string overload that wraps the text in an AnnotatedString and delegates everything else
 * unchanged.
 */
@Composable
internal fun FitText(
  text: String,
  spec: TextSpec,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  textAlign: TextAlign? = null,
  maxLines: Int = Int.MAX_VALUE,
  weight: FontWeight? = null,
) = FitText(AnnotatedString(text), spec, modifier, color, textAlign, maxLines, weight)
