/*
 * Renders a status strip that turns pause state, loading and availability flags, confirmed hours
 * and an open-now projection into one status sentence, tinted by whether real hours data is
 * present. When editing is allowed, the whole row becomes a single button that calls onEdit. A
 * resume button appears under the row when a pause is shown and a resume callback is given. The
 * file also maps LeadsBody values to StateKind and builds the two role tabs, giving the leads tab
 * a count badge.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.MerchantHoursProjection
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.StateKind
import om.tikram.app.design.TikramShapes
import om.tikram.app.design.TikramSizes
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink2

@Composable
internal fun BusinessHoursStatusStrip(
    pauseScope: String?,
    pauseUntil: String?,
    onResumeCompany: (() -> Unit)?,
    hours: MerchantHours?,
    projection: MerchantHoursProjection?,
    loading: Boolean,
    unavailable: Boolean,
    canEdit: Boolean,
    onEdit: () -> Unit,
) {
    val c = LocalTikramColors.current
    val editLabel = stringResource(R.string.rl_hours_edit)
    // pausedText exists only when pauseUntil is non-null. A scope of "technician" picks the
    // technician wording, and any other scope, including null, picks the company wording.
    val pausedText = pauseUntil?.let {
        if (pauseScope == "technician") {
            stringResource(R.string.rl_paused_technician_until, it)
        } else {
            stringResource(R.string.rl_paused_company_until, it)
        }
    }
    // The branches are tried in order, so a pause outranks loading and loading outranks missing
    // data. For example, confirmed hours with openNow true and nextChangeTime "18:00" give the
    // open-until text with "18:00". With openNow false and no next change, the text is plain
    // closed.
    val safeMerchantCopy = when {
        pausedText != null -> pausedText
        loading -> stringResource(R.string.rl_hours_checking)
        unavailable -> stringResource(R.string.rl_hours_unavailable)
        hours == null -> stringResource(R.string.rl_hours_unavailable)
        !hours.confirmed -> stringResource(R.string.rl_hours_unconfirmed)
        projection == null -> stringResource(R.string.rl_hours_unavailable)
        projection.openNow && projection.nextChangeTime != null -> stringResource(
            R.string.rl_hours_open_until,
            projection.nextChangeTime,
        )
        projection.openNow -> stringResource(R.string.rl_hours_open_now)
        projection.nextChangeTime != null -> stringResource(
            R.string.rl_hours_closed_until,
            projection.nextChangeTime,
        )
        else -> stringResource(R.string.rl_hours_closed)
    }
    // This holds only when the copy above came from the projection rather than from a fallback.
    // Colours follow this data state alone, so a paused strip with loaded hours still gets success
    // or warn tones.
    val stateAvailable = !loading && !unavailable && hours != null && hours.confirmed && projection != null
    val statusContent = when {
        !stateAvailable -> c.ink2
        projection?.openNow == true -> c.success
        else -> c.warn
    }
    val statusContainer = when {
        !stateAvailable -> c.chip
        // The container uses the status colour at low alpha (0.12 for open, 0.16 for closed), so
        // the full-strength text colour stays readable on it.
        projection?.openNow == true -> c.success.copy(alpha = 0.12f)
        else -> c.warn.copy(alpha = 0.16f)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .background(c.surfaceContainerLow)
            .testTag("pro-hours-band"),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .then(
                    if (canEdit) {
                        Modifier
                            .testTag("pro-hours-edit")
                            .semantics { contentDescription = "$safeMerchantCopy. $editLabel" }
                            .clickable(role = Role.Button, onClick = onEdit)
                    } else Modifier,
                )
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the status pill take all width left over after the edit chip and the
            // 8dp spacing.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp)
                    .clip(RoundedCornerShape(TikramShapes.full))
                    .background(statusContainer)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                TikramText(
                    safeMerchantCopy,
                    TikramType.bodySmall,
                    Modifier.fillMaxWidth().testTag("pro-hours-status-copy"),
                    color = statusContent,
                )
            }
            if (canEdit) {
                // This chip is only a visual cue for editing; taps on it are handled by the row's
                // clickable. Its minimum size is the touch-target size.
                Box(
                    modifier = Modifier
                        .defaultMinSize(minWidth = TikramSizes.touchMin, minHeight = TikramSizes.touchMin)
                        .clip(RoundedCornerShape(TikramShapes.full))
                        .background(c.primaryContainer)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    TikramText(editLabel, TikramType.bodySmall, color = c.onPrimaryContainer, maxLines = 2)
                }
            }
        }
        // pauseScope is not checked here, so a technician pause also shows this button whenever a
        // callback is supplied.
        if (pausedText != null && onResumeCompany != null) {
            GhostButton(
                stringResource(R.string.rl_resume_company),
                onResumeCompany,
            )
        }
    }
}

/**
 * Only Error and Offline have their own state kinds; every other LeadsBody value is shown as
 * Loading.
 */
internal fun LeadsBody.kind(): StateKind = when (this) {
    LeadsBody.Error   -> StateKind.Error
    LeadsBody.Offline -> StateKind.Offline
    else              -> StateKind.Loading
}

/**
 * takeIf gives null for zero or negative counts, so the leads tab shows a badge only when newCount
 * is above zero. The money tab never has a badge.
 */
@Composable
internal fun leadsTabs(newCount: Int): List<RoleTab> = listOf(
    RoleTab(
        label = stringResource(R.string.mf_pronav_leads), icon = IconName.briefcase,
        badge = newCount.takeIf { it > 0 },
    ),
    RoleTab(label = stringResource(R.string.mf_pronav_money), icon = IconName.card),
)
