package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import om.tikram.app.R

/**
 * Pull-to-refresh for a scrollable tab body.
 *
 * Hosts any **vertically scrolling** content (a `LazyColumn`/`Column`): the content's own nested scrolling feeds a
 * [NestedScrollConnection] through [PullRefreshControl], so the gesture pulls the content down while it is at the top.
 * When the drag reaches an 80dp threshold and the drag is released, [onRefresh] is called. A small loading disc is
 * shown at the top while the content is pulled down or [refreshing]. The Compose-free pull math lives in
 * [PullRefreshControl].
 */
@Composable
fun PullRefresh(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val thresholdPx = with(density) { 80.dp.toPx() }
    // The connection below is remembered once, so it reads these holders to see the latest
    // refreshing flag, callback and threshold; capturing the raw parameters would freeze their
    // first values.
    val refreshingState = rememberUpdatedState(refreshing)
    val refresh = rememberUpdatedState(onRefresh)
    val thresholdState = rememberUpdatedState(thresholdPx)
    var pullPx by remember { mutableFloatStateOf(0f) }

    // Collapse the indicator once a refresh completes (the host's `refreshing` flips back false).
    LaunchedEffect(refreshing) {
        if (!refreshing) pullPx = 0f
    }

    val connection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only upward drags are taken before the content scrolls, so an open pull is
                // pushed back before the list moves. Downward drags reach the pull only through
                // onPostScroll, after the content has scrolled as far as it can.
                if (source != NestedScrollSource.UserInput || available.y >= 0f) return Offset.Zero
                val step = PullRefreshControl.consume(pullPx, available.y, refreshingState.value)
                pullPx = step.distancePx
                return Offset(0f, step.consumedY)
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Fling-driven scrolling is ignored here, so only a finger drag changes the pull.
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                val step = PullRefreshControl.consume(pullPx, available.y, refreshingState.value)
                pullPx = step.distancePx
                return Offset(0f, step.consumedY)
            }

            /**
             * Runs when the finger lifts. It returns Velocity.Zero, so the fling still passes on
             * to the content.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                val step = PullRefreshControl.release(pullPx, thresholdState.value, refreshingState.value)
                pullPx = step.distancePx
                if (step.fire) refresh.value()
                return Velocity.Zero
            }
        }
    }

    val pull = PullRefreshControl.indicatorOffset(pullPx, thresholdPx, refreshing)

    Box(modifier = modifier.fillMaxWidth().nestedScroll(connection)) {
        Box(modifier = Modifier.fillMaxSize().offset { IntOffset(0, pull.roundToInt()) }) {
            content()
        }
        // The disc is composed only while the pull is positive.
        if (pull > 0f) {
            // Accessibility label of the loading disc.
            val accessibilityLabel = stringResource(R.string.mf_state_loading_title)
            val colors = LocalTikramColors.current
            val size = 36.dp
            val sizePx = with(LocalDensity.current) { size.toPx() }
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset { IntOffset(0, ((pull - sizePx) / 2f).coerceAtLeast(0f).roundToInt()) }
                    .size(size)
                    .shadow(6.dp, CircleShape, ambientColor = colors.scrim, spotColor = colors.scrim)
                    .background(colors.card, CircleShape)
                    .testTag(PullRefreshTag)
                    .semantics { contentDescription = accessibilityLabel },
                contentAlignment = Alignment.Center,
            ) {
                TikramIcon(IconName.refresh, colors.primary, 18.dp)
            }
        }
    }
}

const val PullRefreshTag = "pull-refresh"
