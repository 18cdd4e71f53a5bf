/*
 * Turns remote profile and hours results into setup states, and draws a collapsible card that
 * tracks five business setup steps. proBusinessStatusFromProMe and businessHoursSetup fall back to
 * Unknown unless the data is Ready and belongs to the current owner scope. BusinessSetupChecklist
 * reads a BusinessSetupChecklistState to build a progress summary and a bar. When expanded, it
 * also shows a status line and one SetupRow per step. The expanded flag survives recreation
 * through businessSetupDisclosureSaver, which is tied to disclosureScopeKey so a value saved under
 * another scope is dropped.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.IconName
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.bidiIsolateIfNumeric
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.localTikramColors

/**
 * Only the exact strings "applied" and "active" are recognised; null, other casing or any other
 * value maps to Unknown.
 */
internal fun proBusinessStatus(rawStatus: String?): ProBusinessStatus = when (rawStatus) {
    "applied" -> ProBusinessStatus.Applied
    "active" -> ProBusinessStatus.Active
    else -> ProBusinessStatus.Unknown
}

internal fun proBusinessStatusFromProMe(
    remote: Remote<ProMe>,
    requestScope: ProMeStatusScope?,
    currentScope: ProMeStatusScope?,
    isCurrentOwner: Boolean,
): ProBusinessStatus {
    // Rejects a response fetched for a scope other than the current one, so an earlier owner's
    // status is never shown after the scope changes. A null request scope also counts as a
    // mismatch.
    if (!isCurrentOwner || requestScope == null || requestScope != currentScope) return ProBusinessStatus.Unknown
    // Any Remote that is not Ready, such as one still loading, yields Unknown instead of a guessed
    // status.
    val freshMe = (remote as? Remote.Ready)?.value ?: return ProBusinessStatus.Unknown
    // The response is trusted only when three checks pass: the scope's role is "owner", the
    // profile's merchantId equals the scope's, and the profile's roles contain that role. For
    // example, scope (owner, m1) with a profile for m2 gives Unknown.
    if (requestScope.role != "owner" || freshMe.merchantId != requestScope.merchantId || requestScope.role !in freshMe.roles) {
        return ProBusinessStatus.Unknown
    }
    return proBusinessStatus(freshMe.merchantStatus)
}

internal fun businessHoursSetup(
    hours: Remote<MerchantHours>,
    isFreshCurrentOwner: Boolean,
): BusinessHoursSetup {
    // The caller decides freshness; when the data is not for the current owner, hours stay Unknown
    // whatever the response holds.
    if (!isFreshCurrentOwner) return BusinessHoursSetup.Unknown
    val freshHours = (hours as? Remote.Ready)?.value ?: return BusinessHoursSetup.Unknown
    // A Ready result with confirmed false means the hours exist but still need review.
    return if (freshHours.confirmed) {
        BusinessHoursSetup.Confirmed
    } else {
        BusinessHoursSetup.NeedsReview
    }
}

/**
 * Saves the flag as a list: a marker, then the scope key, then "true" or "false". Key
 * ["m1","owner"] with expanded true saves ["scoped","m1","owner","true"]. A null key saves
 * ["unscoped","false"], which keeps it distinct from an empty key's ["scoped","false"]. On
 * restore, everything but the last item must equal the current prefix. Otherwise, or if the last
 * item is not strictly "true" or "false", restore yields null and rememberSaveable runs its
 * initialiser.
 */
internal fun businessSetupDisclosureSaver(scopeKey: List<String>?): Saver<Boolean, Any> = listSaver(
    save = { expanded ->
        buildList {
            add(if (scopeKey == null) "unscoped" else "scoped")
            scopeKey?.let(::addAll)
            add(expanded.toString())
        }
    },
    restore = { saved ->
        val scopedValues = if (scopeKey == null) listOf("unscoped") else listOf("scoped") + scopeKey
        if (saved.dropLast(1) == scopedValues) saved.lastOrNull()?.toBooleanStrictOrNull() else null
    },
)

/**
 * Callbacks left null make their rows disabled. Tapping the summary toggles the expanded section.
 */
@Composable
internal fun BusinessSetupChecklist(
    state: BusinessSetupChecklistState,
    onBusinessHours: (() -> Unit)? = null,
    onCapabilities: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    initiallyExpanded: Boolean? = null,
    disclosureScopeKey: List<String>? = null,
    onWhere: (() -> Unit)? = null,
    onLocation: (() -> Unit)? = null,
) {
    val colors = localTikramColors.current
    val direction = LocalLayoutDirection.current
    val disclosureSaver = businessSetupDisclosureSaver(disclosureScopeKey)
    // Keying on disclosureScopeKey resets the flag when the scope changes. With no
    // initiallyExpanded, the card starts open.
    var expanded by rememberSaveable(disclosureScopeKey, stateSaver = disclosureSaver) {
        mutableStateOf(initiallyExpanded ?: true)
    }
    val capabilitiesReady = state.capabilities == BusinessCapabilitiesSetup.Selected
    // Counts the steps finished in this state, from 0 to 2. Adding coverageReceipts gives the
    // completed total out of the fixed five steps.
    val readyCount = listOf(
        state.hours == BusinessHoursSetup.Confirmed,
        capabilitiesReady,
    ).count { it }
    val title = stringResource(R.string.bs_title)
    // The count picks the plural form and is also a format argument. For example, coverageReceipts
    // 2 with confirmed hours and unselected capabilities gives 3 of 5.
    val progress = pluralStringResource(
        R.plurals.bs_progress,
        state.coverageReceipts + readyCount,
        bidiIsolateIfNumeric((state.coverageReceipts + readyCount).toString()),
        bidiIsolateIfNumeric("5"),
    )
    // The click label names the action a tap would perform, while the state description reports
    // the current state. Both flip with expanded.
    val disclosureLabel = stringResource(if (expanded) R.string.bs_action_collapse else R.string.bs_action_expand)
    val disclosureState = stringResource(if (expanded) R.string.bs_state_expanded else R.string.bs_state_collapsed)
    TikramCard(
        modifier = modifier
            .fillMaxWidth()
            .testTag("business-setup-card"),
        padding = 16.dp,
        bottomPadding = if (expanded) 14.dp else 8.dp
    ) {
        // Collapsed, the gap is zero so the card shrinks to just the summary.
        Column(
            verticalArrangement = Arrangement.spacedBy(if (expanded) 12.dp else 0.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The whole header is one button at least 48dp tall. Merging descendants makes screen
            // readers announce title and progress together with the expand state.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(
                        role = Role.Button,
                        onClickLabel = disclosureLabel,
                        onClick = { expanded = !expanded },
                    ).semantics(mergeDescendants = true) {
                        testTag = "business-setup-summary"
                        contentDescription = "$title, $progress"
                        stateDescription = disclosureState
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        TikramText(
                            text = title,
                            style = TikramType.titleSmall,
                            color = colors.ink,
                            maxLines = 2,
                        )
                        TikramText(
                            text = progress,
                            style = TikramType.bodySmall,
                            color = colors.ink2,
                            maxLines = 2,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Collapsed, the chevron keeps its base angle. Expanded, it turns a quarter
                    // turn, with the sign flipping between left-to-right and right-to-left
                    // layouts.
                    TikramIcon(
                        name = IconName.chevronRight,
                        color = colors.ink2,
                        size = 18.dp,
                        modifier = Modifier.rotate(
                            when {
                                !expanded -> 0f
                                direction == LayoutDirection.Ltr -> 90f
                                else -> -90f
                            },
                        ),
                    )
                }
                // Full-width track along the bottom edge of the summary. The fill below is
                // declared later, so it draws on top.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(colors.line)
                        .testTag("business-setup-progress-track")
                )
                // Fill covers the completed share of the five setup steps.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth(
                            (
                                state.coverageReceipts +
                                    readyCount
                                ) / 5f,
                        )
                        .height(4.dp)
                        .background(colors.primary)
                        .testTag("business-setup-progress-fill")
                )
            }
            // Detail rows are composed only while expanded, so collapsed cards skip their string
            // lookups.
            if (expanded) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // An exhaustive when, so a new status value fails to compile until it gets a
                    // string.
                    val status = when (state.businessStatus) {
                        ProBusinessStatus.Unknown -> stringResource(R.string.bs_status_unknown)
                        ProBusinessStatus.Applied -> stringResource(R.string.bs_status_applied)
                        ProBusinessStatus.Active -> stringResource(R.string.bs_status_active)
                    }
                    TikramText(
                        text = status,
                        style = TikramType.bodySmall,
                        color = colors.ink2,
                        modifier = Modifier.semantics { testTag = "business-setup-status" },
                    )
                }
                // Capabilities row: with no onCapabilities it is disabled in every state.
                SetupRow(
                    label = R.string.bs_what_you_do,
                    status = when (state.capabilities) {
                        BusinessCapabilitiesSetup.Unknown -> R.string.bs_what_checking
                        BusinessCapabilitiesSetup.Required -> R.string.bs_what_required
                        BusinessCapabilitiesSetup.Selected -> R.string.bs_what_saved
                    },
                    testTag = "business-setup-what",
                    onClick = onCapabilities,
                )
                // Unavailable coverage shows "coming soon" and drops the callback even when
                // onWhere is given, so the row cannot be tapped.
                SetupRow(
                    label = R.string.bs_where_you_work,
                    status = when (state.where) {
                        BusinessCoverageSetup.Unavailable -> R.string.bs_coming_soon
                        BusinessCoverageSetup.Unknown -> R.string.bs_where_checking
                        BusinessCoverageSetup.Required -> R.string.bs_where_required
                        BusinessCoverageSetup.Saved -> R.string.bs_where_saved
                    },
                    testTag = "business-setup-where",
                    onClick = onWhere.takeIf { it != null && state.where != BusinessCoverageSetup.Unavailable },
                )
                // Same rule as the where row, applied to state.location and onLocation.
                SetupRow(
                    label = R.string.bs_location,
                    status = when (state.location) {
                        BusinessCoverageSetup.Unavailable -> R.string.bs_coming_soon
                        BusinessCoverageSetup.Unknown -> R.string.bs_location_checking
                        BusinessCoverageSetup.Required -> R.string.bs_location_required
                        BusinessCoverageSetup.Saved -> R.string.bs_location_saved
                    },
                    testTag = "business-setup-location",
                    onClick = onLocation.takeIf { it != null && state.location != BusinessCoverageSetup.Unavailable },
                )
                // Hours row: tappable whenever onBusinessHours is supplied, including while the
                // status is still Unknown.
                SetupRow(
                    label = R.string.bs_hours,
                    status = when (state.hours) {
                        BusinessHoursSetup.Unknown -> R.string.bs_hours_checking
                        BusinessHoursSetup.NeedsReview -> R.string.bs_hours_review
                        BusinessHoursSetup.Confirmed -> R.string.bs_hours_confirmed
                    },
                    testTag = "business-setup-hours",
                    onClick = onBusinessHours,
                )
                // The about row has a fixed status and no callback, so it is always reported as
                // disabled.
                SetupRow(R.string.bs_about, R.string.bs_coming_soon, "business-setup-about", null)
            }
        }
    }
}

// A setup row; clickable only when onClick is given, otherwise marked disabled for accessibility.
@Composable
private fun SetupRow(label: Int, status: Int, testTag: String, onClick: (() -> Unit)?) {
    val colors = localTikramColors.current
    val labelText = stringResource(label)
    val statusText = stringResource(status)
    // Adds click handling only when a callback exists. A row without one gets no click ripple or
    // Role.Button.
    val addressable = Modifier.then(
        if (onClick != null) {
            Modifier.clickable(role = Role.Button, onClick = onClick)
        } else {
            Modifier
        },
    )
    // The semantics block comes after the clickable so both describe one merged node, announced as
    // "label: status". The padding comes last, inside the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(addressable)
            .semantics(mergeDescendants = true) {
                this.testTag = testTag
                contentDescription = "$labelText: $statusText"
                if (onClick == null) disabled()
            }
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            modifier = Modifier,
            shape = CircleShape,
            color = colors.line
        ) {}
        // Weight gives the label all remaining width, so the status text stays at the row's end
        // edge.
        TikramText(
            text = labelText,
            style = TikramType.bodyMedium,
            color = colors.ink,
            modifier = Modifier.weight(1f)
        )
        TikramText(
            text = statusText,
            style = TikramType.bodySmall,
            color = colors.ink2,
        )
    }
}
