package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.R
import om.tikram.app.data.model.EarningsItem
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.TechnicianCard
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.GhostButton
import om.tikram.app.design.ProNavTab
import om.tikram.app.design.TimelineItem
import om.tikram.app.design.TimelineState
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.pro.ProPayoutScreen
import om.tikram.app.feature.pro.ProPayoutUiState

/**
 * True when an owner works the job themselves: the chosen technician is the owner's own card,
 * or, with none chosen, every technician on the account is the owner.
 */
internal fun ownerDoesTheJob(me: ProMe?, chosen: TechnicianCard?): Boolean {
    val owner = me ?: return false
    // The role match ignores case.
    val isOwner = owner.roles.any { it.equals("owner", ignoreCase = true) }
    if (!isOwner) return false
    val self = owner.technician ?: return false
    // With none chosen, an empty technician list also counts as the owner doing the job, since
    // all() is true on an empty list.
    return if (chosen != null) chosen.id == self.id else owner.technicians.all { it.id == self.id }
}

/**
 * The trimmed first name, or the neutral label when the name is missing or blank.
 */
internal fun awardedCustomerName(firstName: String?, neutralCustomerLabel: String): String =
    firstName?.trim()?.takeIf { it.isNotEmpty() } ?: neutralCustomerLabel

/**
 * A pin exists only when both coordinates are present.
 */
internal fun awardedHasPin(lat: Double?, lng: Double?): Boolean = lat != null && lng != null

/**
 * Joins the address fields as way · building, with the landmark as the second line. Without a
 * street the landmark becomes the only line; without either, the pin line or the none line.
 */
internal fun awardedAddress(
    way: String,
    building: String,
    landmark: String?,
    hasPin: Boolean,
    pinLine: String,
    noneLine: String,
): AwardedAddress {
    // Blank parts are dropped so no stray separator is left.
    val street = listOf(way, building).filter { it.isNotBlank() }.joinToString(" · ")
    val mark = landmark?.trim()?.takeIf { it.isNotEmpty() }
    return when {
        // The landmark is only a second line when a street exists.
        street.isNotBlank() -> AwardedAddress(line = street, gate = mark ?: "")
        mark != null -> AwardedAddress(line = mark, gate = "")
        hasPin -> AwardedAddress(line = pinLine, gate = "")
        else -> AwardedAddress(line = noneLine, gate = "")
    }
}

/**
 * The earnings row of the awarded job, matched by id; else the first row; else null when there
 * are no rows.
 */
internal fun payoutItem(items: List<EarningsItem>, awardedJobId: String?): EarningsItem? =
    items.firstOrNull { awardedJobId != null && it.jobId == awardedJobId } ?: items.firstOrNull()

/**
 * Pro payout: shows the payout row for the awarded job, or a "no payout yet" status with a way
 * back to the leads.
 */
@Composable
fun ProPayoutRoute(model: FlowModel, replace: (String) -> Unit) {
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val active by model.backend.contexts.active.collectAsStateWithLifecycle()
    val scope = activeListScope(session, active)
    val earnings by rememberScopedRemote(scope) { model.backend.pro.earnings() }
    val me by rememberScopedLoad(scope) { model.backend.pro.proMe() }

    RemoteContent(earnings, { model.retry() }) { e ->
        // The awarded job's row, or the first row when none matches.
        val item = payoutItem(e.items, model.awardedJobId)
        if (item == null) {
            // With no rows at all, the status screen shows the no-payout texts in its loading
            // state, with the way back to the leads.
            StatusScreen(
                Remote.Loading,
                null,
                true,
                title = stringResource(R.string.prp_none_title),
                body = stringResource(R.string.prp_none_body),
                action = { GhostButton(stringResource(R.string.rl_back_to_leads), { replace("rn-pro-leads") }) },
            )
            // Stops here so the payout screen is never built without a row.
            return@RemoteContent
        }

        // Only the exact lower-case status "released" counts as settled; any other value shows as
        // held.
        val released = item.status == "released"
        // The release date wins; a held row falls back to its hold-until date, and both may be
        // null.
        val settleDate = item.releasedOn ?: item.holdUntilOn
        // A missing amount shows as zero and makes the percentage zero.
        val gross = item.grossBaisa ?: 0L
        val commission = item.commissionBaisa ?: 0L
        // Commission as a percentage of gross, rounded to the nearest whole number.
        val pct = if (gross > 0) ((100 * commission + gross / 2) / gross).toInt() else 0
        // Prefers the loaded merchant name, then the active context's name, else empty.
        val business = me.valueOrNull?.merchantName
            ?: active?.displayName
            ?: ""

        ProPayoutScreen(
            ProPayoutUiState(
                // The reference shows only when the row belongs to this job.
                jobRef = model.jobRef.takeIf {
                    // The null check matters: without it, a row with no job id would match when
                    // the model ids are also null.
                    item.jobId != null && (item.jobId == model.jobId || item.jobId == model.awardedJobId)
                },
                status = muscatDay(settleDate, model.language),
                statusTitle = stringResource(if (released) R.string.prp_st else R.string.flow_held),
                value = formatOmr(item.netBaisa),
                business = business,
                subtitle = muscatDate(settleDate, model.language),
                rows = listOf(
                    stringResource(R.string.flow_gross) to formatOmr(gross),
                    stringResource(R.string.prp_row_comm, pct) to "\u2212 ${formatOmr(commission)}",
                ),
                timeline = listOf(
                    TimelineItem(
                        stringResource(R.string.prp_tl1, firstName(item.technicianName)),
                        item.title,
                        TimelineState.Done,
                    ),
                    TimelineItem(
                        stringResource(R.string.prp_tl2),
                        stringResource(R.string.prp_tl2S),
                        if (released) TimelineState.Done else TimelineState.Now,
                    ),
                    TimelineItem(
                        stringResource(R.string.prp_tl3),
                        muscatDate(settleDate, model.language),
                        if (released) TimelineState.Done else TimelineState.Pending,
                    ),
                ),
                loading = false,
            ),
            onBack = { replace("rn-pro-leads") },
            onNavigate = { tab ->
                when (tab) {
                    // Only the Leads tab navigates from here; other tabs do nothing.
                    ProNavTab.Leads -> replace("rn-pro-leads")
                    else -> Unit
                }
            },
        )
    }
}
