package om.tikram.app.feature.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipRow
import om.tikram.app.design.ChipStyle
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HeadlineText
import om.tikram.app.design.KvRow
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.SectionTitle
import om.tikram.app.design.Skeleton
import om.tikram.app.design.StickyActions
import om.tikram.app.design.SubtleText
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.statusBarInset
import om.tikram.app.flow.OfferValidity

/** The diagnosis rules a pro may name for a visit first, with their customer-facing line. */
private val DIAGNOSIS_RULES = listOf(
    "credited" to R.string.diagnosis_rule_credited,
    "separate" to R.string.diagnosis_rule_separate,
    "small_fix_included" to R.string.diagnosis_rule_small_fix,
)

/**
 * The pro's offer on one invitation: the job, what they receive, the window (or their own price,
 * day and earliest time), who goes, how long the offer stands, the guarantee, the note and the
 * same-visit prices; an offer already sent shows above the form.
 */
@Composable
fun ProAcceptScreen(
    state: ProAcceptUiState,
    onBack: () -> Unit,
    onPickWindow: (Int) -> Unit,
    onChangeTechnician: () -> Unit,
    onSend: () -> Unit,
    onPriceChange: (String) -> Unit = {},
    onNoteChange: (String) -> Unit = {},
    onTimeChange: (String) -> Unit = {},
    onDayChange: (Int) -> Unit = {},
    onSetUpLicence: (() -> Unit)? = null,
    onChangeValidHours: (Int) -> Unit = {},
    onOfferNoteChange: (String) -> Unit = {},
    onSaveNoteAsUsual: () -> Unit = {},
    onGuaranteeDaysChange: (Int?) -> Unit = {},
    onDiagnosisRuleChange: (String?) -> Unit = {},
    onRetryRoster: () -> Unit = {},
    onSameVisitPriceChange: (String, String) -> Unit = { _, _ -> },
) {
    TikramScreen {
        Column(Modifier.fillMaxSize().padding(top = statusBarInset())) {
            TikramAppBar(stringResource(R.string.pri_price), onBack = onBack, subtitle = state.symptom)
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                state.existingOffer?.let { ExistingOffer(it) }
                TikramCard {
                    HeadlineText(state.symptom)
                    state.jobSummary?.let { BodyText(it) }
                    if (!state.ownPrice) {
                        KvRow(stringResource(R.string.pra_priceT), state.price)
                        KvRow(stringResource(R.string.pra_receive, state.commissionPct), state.youReceive, divided = true)
                    }
                    state.feeNotes.forEach { SubtleText(it) }
                    state.addCardLine?.let { SubtleText(it) }
                }
                state.quoteBlocked?.let { block ->
                    Banner(block, BannerKind.Error, action = onSetUpLicence?.let { open -> { GhostButton(stringResource(R.string.pra_lic_add), open) } })
                }
                if (state.ownPrice) {
                    SectionTitle(stringResource(R.string.pra_diagnosisT))
                    ChipRow {
                        Chip(
                            stringResource(R.string.pra_priceT),
                            style = if (state.diagnosisRule == null) ChipStyle.Selected else ChipStyle.Plain,
                            onClick = { onDiagnosisRuleChange(null) },
                        )
                        DIAGNOSIS_RULES.forEach { (rule, _) ->
                            Chip(
                                stringResource(R.string.pra_visit_first),
                                style = if (state.diagnosisRule == rule) ChipStyle.Selected else ChipStyle.Plain,
                                source = rule.replace('_', ' '),
                                onClick = { onDiagnosisRuleChange(rule) },
                            )
                        }
                    }
                    DIAGNOSIS_RULES.firstOrNull { it.first == state.diagnosisRule }?.let { SubtleText(stringResource(it.second)) }
                    Field(
                        label = stringResource(if (state.diagnosisRule != null) R.string.pra_visit_feeT else R.string.pra_priceT),
                        value = state.priceText,
                        onValueChange = onPriceChange,
                        keyboardType = KeyboardType.Decimal,
                        error = state.priceError,
                    )
                    state.band?.let { SubtleText(it) }
                }
                SectionTitle(stringResource(R.string.pra_whenT))
                if (state.slots.isNotEmpty()) {
                    ChipRow {
                        state.slots.forEachIndexed { index, label ->
                            Chip(
                                label,
                                style = if (index == state.selectedSlot) ChipStyle.Selected else ChipStyle.Plain,
                                onClick = { onPickWindow(index) },
                            )
                        }
                    }
                } else {
                    ChipRow {
                        listOf(R.string.pra_today, R.string.pra_tomorrow).forEachIndexed { day, label ->
                            Chip(
                                stringResource(label),
                                style = if (day == state.dayOffset) ChipStyle.Selected else ChipStyle.Plain,
                                onClick = { onDayChange(day) },
                            )
                        }
                    }
                    Field(
                        label = stringResource(R.string.pra_timeT),
                        value = state.timeText,
                        onValueChange = onTimeChange,
                        placeholder = "16:30",
                        keyboardType = KeyboardType.Number,
                        error = state.timeError,
                    )
                }
                SectionTitle(stringResource(R.string.pra_techT))
                TikramCard {
                    when (state.technicianRoster) {
                        ProTechnicianRosterUiState.Loading -> Skeleton()
                        ProTechnicianRosterUiState.Unavailable -> {
                            SubtleText(stringResource(R.string.pra_roster_unavailable))
                            GhostButton(stringResource(R.string.mf_retry), onRetryRoster)
                        }
                        ProTechnicianRosterUiState.Empty -> SubtleText(stringResource(R.string.pra_roster_empty))
                        ProTechnicianRosterUiState.Ready -> {
                            BodyText(state.technician.orEmpty())
                            if (state.canChooseTechnician) GhostButton(stringResource(R.string.ap_change), onChangeTechnician)
                        }
                    }
                }
                if (!state.ownPrice) {
                    SectionTitle(stringResource(R.string.pra_validT))
                    ChipRow {
                        OfferValidity.HOURS.forEach { hours ->
                            Chip(
                                pluralStringResource(R.plurals.pra_valid_hours, hours, hours),
                                style = if (hours == state.validHours) ChipStyle.Selected else ChipStyle.Plain,
                                onClick = { onChangeValidHours(hours) },
                            )
                        }
                    }
                    SubtleText(stringResource(R.string.pra_valid_until, state.validUntil))
                }
                SectionTitle(stringResource(R.string.pra_guaranteeT))
                ChipRow {
                    state.guaranteeChoices.forEach { days ->
                        Chip(
                            days?.toString() ?: stringResource(R.string.pra_guarantee_none),
                            style = if (days == state.guaranteeDays) ChipStyle.Selected else ChipStyle.Plain,
                            onClick = { onGuaranteeDaysChange(days) },
                        )
                    }
                }
                state.guaranteeDays?.let { SubtleText(pluralStringResource(R.plurals.pra_guarantee_set, it, it)) }
                Field(
                    label = stringResource(R.string.pra_noteT),
                    value = if (state.ownPrice) state.message else state.note,
                    onValueChange = if (state.ownPrice) onNoteChange else onOfferNoteChange,
                    multiline = true,
                )
                GhostButton(stringResource(R.string.pra_note_keep), onSaveNoteAsUsual)
                state.sameVisit.forEach { row ->
                    Field(
                        label = row.what,
                        value = row.priceText,
                        onValueChange = { onSameVisitPriceChange(row.id, it) },
                        keyboardType = KeyboardType.Decimal,
                        error = row.error,
                        placeholder = row.benefit,
                    )
                }
                state.sameVisitTotal?.let { KvRow(stringResource(R.string.pra_totalT), it) }
                state.sameVisitTotalError?.let { Banner(it, BannerKind.Error) }
            }
            StickyActions {
                PrimaryButton(
                    stringResource(R.string.pra_send),
                    onSend,
                    enabled = state.canSend && state.quoteBlocked == null && !state.sending,
                    loading = state.sending,
                    fullWidth = true,
                )
            }
        }
    }
}

/** The offer this pro already sent on the job, with what the server holds. */
@Composable
private fun ExistingOffer(offer: ExistingProOfferUi) {
    TikramCard {
        SectionTitle(stringResource(if (offer.expired) R.string.pra_existing_expired else R.string.pri_answer_bid_sent))
        if (offer.detailsDiffer) SubtleText(stringResource(R.string.pra_note_not_updated))
        offer.price?.let { KvRow(stringResource(R.string.pra_priceT), it) }
        offer.technician?.let { KvRow(stringResource(R.string.pra_techT), it, divided = true) }
        offer.window?.let { KvRow(stringResource(R.string.pra_whenT), it, divided = true) }
        offer.validUntil?.let { KvRow(stringResource(R.string.pra_validT), it, divided = true) }
        offer.guarantee?.let { KvRow(stringResource(R.string.pra_guaranteeT), it, divided = true) }
        offer.note?.let { BodyText(it) }
    }
}
