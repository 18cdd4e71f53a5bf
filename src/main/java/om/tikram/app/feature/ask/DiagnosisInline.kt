package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.design.*

// The inline diagnosis section: the job spec card, its steps, price, guarantee note and
// the action buttons.
@Composable
fun DiagnosisInline(
    state: DiagnosisUiState,
    onInvite: () -> Unit,
    onKashif: () -> Unit,
    onPerson: () -> Unit,
    onAddDetails: () -> Unit,
    /** The customer-styleable job; null hides the style card. */
    jobStyle: JobStyleUi? = null,
    onStyleChange: (StylePreferences) -> Unit = {},
    onStyleUseHousehold: () -> Unit = {},
    /** The past-help history for this job; may be null. */
    history: HomeHistoryUi? = null,
    /** The location card, composed as a step when present. */
    finalLocation: (@Composable () -> Unit)? = null,
) {
    val colors = LocalTikramColors.current
    val largeText = isLargeFont()
    val trade = colors.categoryColors(state.category)
    Column(
        Modifier.fillMaxWidth().testTag("ask-inline-job-spec"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // (1) Diagnosis card: the likely percentage and the explanation.
        TikramCard(radius = 20.dp, tint = trade.accent, padding = 16.dp) {
            // When this returns false and the diagnosis is blank, the card still draws but has no
            // content.
            if (state.pct.hypothesisPercentVisible()) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    TikramText(bidiIsolate("${state.pct}%"), style = TikramType.displaySmall, color = trade.text)
                    EyebrowText(stringResource(R.string.akx_likely), color = colors.ink3)
                }
            }
            if (state.diagnosis.isNotBlank()) {
                // Give the explanation its own layout direction so right-to-left text
                // is laid out right-to-left.
                val spFlow = if (state.diagnosis.textReadsRtl()) LayoutDirection.Rtl else LayoutDirection.Ltr
                // The direction override wraps only the explanation, so the percentage row and the
                // rest of the card keep the surrounding direction.
                CompositionLocalProvider(LocalLayoutDirection provides spFlow) {
                    TikramText(
                        state.diagnosis,
                        style = TikramType.titleLarge,
                        color = colors.ink,
                        modifier = Modifier.fillMaxWidth().testTag("job-spec-explanation"),
                    )
                }
            }
        }

        // (2) The work steps.
        if (state.steps.isNotEmpty()) {
            TikramCard(radius = 16.dp) {
                CardHeader(stringResource(R.string.akx_todo), icon = IconName.tool)
                NumberedSteps(state.steps)
            }
        }

        // (3) Price: mode, amount, sum, range and guarantee, all in PriceCard.
        PriceCard(
            mode = state.mode,
            modeLabel = state.modeLabel,
            amount = state.amount,
            unit = state.amountUnit,
            sum = state.sum,
            guarantee = state.guarantee,
            sumRange = state.sumRange,
        )

        // The result note, when there is one.
        state.resultNote?.let {
            TikramCard(radius = 16.dp, padding = 14.dp) {
                BodyText(it, bold = true, modifier = Modifier.fillMaxWidth())
            }
        }

        HomeHistoryBlock(history)

        // The style card and the location card are labelled as steps only when both are present.
        val showStep = jobStyle != null && finalLocation != null
        jobStyle?.let {
            // Step labels follow showStep, not just this card's presence, so a lone style card
            // gets no label.
            if (showStep) EyebrowText(stringResource(R.string.akx_step_choices), color = colors.primary)
            StyleSlidersCard(
                ui = it,
                onChange = onStyleChange,
                onUseHousehold = onStyleUseHousehold,
            )
        }

        finalLocation?.let {
            // The location card always comes after the style card, matching the step order of the
            // labels.
            if (showStep) EyebrowText(stringResource(R.string.akx_step_where), color = colors.primary)
            it()
        }

        // (4) The booking action; without a CTA label the default one is shown.
        if (state.canBook) {
            PrimaryButton(
                text = state.ctaLabel ?: stringResource(R.string.akx_cta),
                onClick = onInvite,
            )
        }
        if (state.kashifAvailable) {
            // The custom label is used only by the ghost button. With large text the short fixed
            // label is shown even when kashifLabel is set.
            val kashifLabel = state.kashifLabel ?: stringResource(R.string.akx_kashif)
            // Large text gets the short tonal button; otherwise the ghost button with the full label.
            if (largeText) TonalButton(stringResource(R.string.akk_kT), onClick = onKashif)
            else GhostButton(kashifLabel, onClick = onKashif, color = colors.honeyText, maxLines = Int.MAX_VALUE)
        }
        // Both flags false is the only path to the personal-help button. The extra note appears
        // only without a result note, so the two messages never stack.
        if (!state.canBook && !state.kashifAvailable) {
            // Neither booking nor Kashif is available: offer a request for personal help,
            // with a note when there is no result note.
            if (state.resultNote == null) BodyText(
                stringResource(R.string.p0_akx_quote_next), bold = true,
            )
            PrimaryButton(stringResource(R.string.rn_me_help_sub), onClick = onPerson)
        }
        // Adding details is offered in every state, whether or not booking or Kashif is available.
        GhostButton(stringResource(R.string.p0_add_detail), onClick = onAddDetails,
            modifier = Modifier.fillMaxWidth())

        // The guarantee note is always shown, after all the actions.
        GuaranteeRightsNote(
            floor = stringResource(R.string.guar_floor),
            rights = stringResource(R.string.guar_rights),
        )

        // The five-line summary with the network icon.
        TikramCard(radius = 16.dp, muted = true, padding = 14.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                TikramIcon(IconName.network, color = colors.primary, size = 24.dp)
                // weight(1f) gives the text the width left over after the icon, so long summaries
                // wrap instead of pushing the icon out.
                BodyText(state.fiveLine, bold = true, modifier = Modifier.weight(1f))
            }
        }
    }
}
