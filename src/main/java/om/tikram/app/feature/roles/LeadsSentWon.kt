/*
 * Renders three parts of the role screens: a honey-filled pill button, the list of sent leads, and
 * one row for a won job. SentSection and WonRow both hand layout to StatusRow and pass a Pill as
 * the trailing slot. SentSection always uses the same "requested" pill, while WonRow picks the
 * pill's label, colour kind and icon from the job's stage. SmallHoneyButton shares one interaction
 * source between its clickable outer box and the ripple overlay drawn on top.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.IconName
import om.tikram.app.design.Pill
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramShapes
import om.tikram.app.design.TikramSizes
import om.tikram.app.design.TikramType
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.buttonSmall

/**
 * A small pill-shaped honey button for inline actions, filled with
 * [TikramColors.honey] and labelled in [TikramColors.onHoney]. The outer box
 * keeps the minimum touch height; the inner box draws the visible pill.
 */
@Composable
internal fun SmallHoneyButton(label: String, onClick: () -> Unit) {
    // Honey is used for both the fill and the glow, and onHoney for the label, so the two colours
    // need enough contrast.
    val colors = LocalTikramColors.current
    // The same shape is used by the shadow, the fill and the ripple clip, so all three follow one
    // outline.
    val shape = RoundedCornerShape(TikramShapes.full)
    // The outer box carries the click, the semantics and the minimum touch height, so the tappable
    // area can be taller than the 38dp pill drawn inside it. The ripple is drawn by a last child
    // clipped to the rounded shape, so the clip keeps the ripple inside that shape without cutting
    // the pill's glow.
    val interactions = remember { MutableInteractionSource() }
    // Passing indication = null turns off the default ripple of clickable, so the overlay box is
    // the only place presses are drawn. The remembered interaction source carries press events to
    // that overlay across recompositions.
    Box(
        modifier = Modifier
            .heightIn(min = TikramSizes.touchMin)
            .semantics { contentDescription = label }
            .clickable(interactions, indication = null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The shadow comes before the background, so the glow is painted under the fill. With clip
        // = false, the glow can spread past the rounded edge.
        Box(
            modifier = Modifier
                .heightIn(min = 38.dp)
                .shadow(
                    elevation = 6.dp,
                    shape = shape,
                    clip = false,
                    ambientColor = colors.honey.copy(alpha = 0.35f),
                    spotColor = colors.honey.copy(alpha = 0.35f),
                )
                .background(colors.honey, shape)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The text stays on one line and is cut with an ellipsis only when the parent limits
            // the button's width.
            TikramText(
                text = label,
                style = TikramType.buttonSmall,
                color = colors.onHoney,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // matchParentSize sizes the overlay to the outer box, so the ripple covers the whole
        // rounded touch area, which may be taller than the 38dp pill. As the last child, it draws
        // above the pill.
        Box(Modifier.matchParentSize().clip(shape).indication(interactions, LocalIndication.current))
    }
}

/**
 * Emits a label and then one row per lead, with no container of its own, so the caller's layout
 * stacks them. An empty list shows only the label.
 */
@Composable
internal fun SentSection(sent: List<SentLeadUi>, onOpen: (String) -> Unit) {
    SectionLabel(
        text = stringResource(R.string.rl_sent_label),
        modifier = Modifier.padding(start = 4.dp, top = 6.dp, end = 4.dp),
    )
    sent.forEach { lead ->
        val open = remember(onOpen, lead) { { onOpen(lead.invitationId) } }
        StatusRow(
            category = lead.category,
            title = lead.title,
            sub = lead.sub,
            onOpen = open,
            trailing = {
                Pill(
                    text = stringResource(R.string.rl_status_requested),
                    kind = om.tikram.app.design.PillKind.Honey,
                )
            },
        )
    }
}

/**
 * Renders one won job as a StatusRow whose trailing pill shows its stage.
 */
@Composable
internal fun WonRow(job: WonJobUi, onOpen: () -> Unit) {
    // This when is an expression, so every WonStage needs a branch, and adding a stage means
    // adding one here. For example, Unassigned gives the assign label, the Honey kind and the crew
    // icon. Checking and Done share the check icon and differ only in kind.
    val (labelRes, kind, icon) = when (job.stage) {
        WonStage.Checking -> Triple(
            R.string.rl_tab_won,
            om.tikram.app.design.PillKind.Neutral,
            IconName.check,
        )
        WonStage.Unassigned -> Triple(
            R.string.rl_won_assign,
            om.tikram.app.design.PillKind.Honey,
            IconName.crew,
        )
        WonStage.Assigned -> Triple(
            R.string.rl_won_assigned,
            om.tikram.app.design.PillKind.Teal,
            IconName.user,
        )
        WonStage.OnTheWay -> Triple(
            R.string.rl_won_en_route,
            om.tikram.app.design.PillKind.Info,
            IconName.pin,
        )
        WonStage.AtTheDoor -> Triple(
            R.string.rl_won_arrived,
            om.tikram.app.design.PillKind.Honey,
            IconName.house,
        )
        WonStage.InProgress -> Triple(
            R.string.rl_won_in_progress,
            om.tikram.app.design.PillKind.Teal,
            IconName.clock,
        )
        WonStage.Done -> Triple(
            R.string.rl_won_done,
            om.tikram.app.design.PillKind.Ok,
            IconName.check,
        )
        WonStage.Cancelled -> Triple(
            R.string.rl_won_cancelled,
            om.tikram.app.design.PillKind.Neutral,
            IconName.close,
        )
        // OnHold is the only stage shown with the Warn kind.
        WonStage.OnHold -> Triple(
            R.string.job_on_hold,
            om.tikram.app.design.PillKind.Warn,
            IconName.pause,
        )
    }
    // The pill's height is fixed at 30dp, and its label resolves from the chosen string resource
    // inside the trailing slot.
    StatusRow(
        category = job.category,
        title = job.title,
        sub = job.sub,
        onOpen = onOpen,
        trailing = {
            Pill(
                text = stringResource(labelRes),
                kind = kind,
                icon = icon,
                height = 30.dp,
            )
        },
    )
}
