/*
 * Lays out a board-first viewport as an action strip and a scrolling column of safety steps. The
 * action composable renders SafetyActionsV7 with empty callbacks inside a box whose semantics are
 * cleared. The steps composable numbers each step and places the breaker board illustration after
 * the first one. Optional extra content goes at the end of the column. Scroll position comes from
 * the caller's ScrollState, and the two composables share no state.
 */
package om.tikram.app.design

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import om.tikram.app.feature.ask.BreakerBoardUi

// Content of the board-first viewport layout: the action area and the scrollable
// steps column.

// Action area hidden from accessibility; its callbacks do nothing.
@Composable
private fun BoardFirstViewportActionsV7(
    continuePending: Boolean,
    urgentLabel: String,
    urgentDisclaimer: String,
    onUrgent: (() -> Unit)?,
) {
    // The empty clearAndSetSemantics block removes the semantics of every descendant, so
    // accessibility services and semantics-based tests find none of these buttons.
    Box(modifier = Modifier.clearAndSetSemantics { }) {
        // The first two positional callbacks are empty, so those taps do nothing. A null onUrgent
        // is passed on as null, and a non-null one is replaced by an empty lambda.
        SafetyActionsV7(
            {},
            {},
            continuePending,
            buttonHeight = 56.dp,
            spacing = 10.dp,
            urgentLabel = urgentLabel,
            urgentDisclaimer = urgentDisclaimer,
            onUrgent = if (onUrgent == null) null else { {} },
            showBack = false,
            horizontalPadding = 12.dp,
            bottomPadding = 16.dp,
        )
    }
}

// Steps column; the breaker board illustration follows the first step.
@Composable
private fun BoardFirstViewportStepsV7(
    colors: TikramColors,
    scroll: ScrollState,
    card: SafetyCardV7,
    extra: (@Composable () -> Unit)?,
    board: BreakerBoardUi,
) {
    // Clip comes before background so the fill follows the rounded top corners. Padding comes
    // after verticalScroll so it scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .background(colors.surfaceContainerLowest)
            .verticalScroll(scroll)
            .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The index + 1 gives one-based numbering, so the third of five steps shows as 3 of 5.
        card.steps.forEachIndexed { index, step ->
            SafetyStepRowV7(index = index + 1, count = card.steps.size, step = step)
            // If the steps list is empty, the board is never drawn.
            if (index == 0) {
                BreakerBoardIllustration(
                    board.circuit,
                    board.label,
                    Modifier.testTag("safety-v7-breaker-board"),
                    board.count,
                    board.description,
                )
            }
        }
        // The extra content sits after every step and inside the scrolled area.
        extra?.invoke()
    }
}
