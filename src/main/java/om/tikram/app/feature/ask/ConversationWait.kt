package om.tikram.app.feature.ask

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay
import om.tikram.app.R
import om.tikram.app.design.Bubble
import om.tikram.app.design.GhostButton
import om.tikram.app.design.ThinkingCard
import om.tikram.app.design.UnderstoodFact

/** Placed in the thread while the server works: it is the turn's waiting state, in the
 *  thread. Shows nothing for [ServerWait.None]; in the background state it also offers
 *  a "try now" action. */
@Composable
fun ConversationWait(wait: ServerWait, onTryNow: () -> Unit) {
    if (wait == ServerWait.None) return
    val slow = wait == ServerWait.Background
    Bubble(
        text = stringResource(if (slow) R.string.sh_wait_background else R.string.sh_wait_longer),
        fromUser = false,
    )
    // The try-now action appears only in the background state, under its bubble.
    if (slow) GhostButton(stringResource(R.string.sh_wait_try_now), onTryNow)
}

/** Production host for the reply-wait — owns [ReplyWait]'s state and the retry. Kept apart
 *  from [ReplyWaitCardContent] so that retry state is never entangled with what is *shown*. */
@Composable
fun ReplyWaitCard(
    facts: List<UnderstoodFact>,
    onTryAgain: () -> Unit,
    modifier: Modifier = Modifier,
    // The in-flight label this waiting surface speaks — the loading title by default.
    label: String = stringResource(R.string.mf_state_loading_title),
) {
    val isPreview = LocalInspectionMode.current
    // Bounded patience: the waiting surface is never indefinite; once the wait turns slow,
    // a retry is offered. Each retry bumps [tries], which restarts the wait.
    val wait = remember { ReplyWait(clock = { System.nanoTime() / 1_000_000L }) }
    var tries by remember { mutableIntStateOf(0) }
    var slow by remember { mutableStateOf(false) }
    // Keyed on tries: each retry cancels this loop and starts a fresh one.
    LaunchedEffect(tries) {
        // Previews never start the timer, so they always show the working label.
        if (isPreview) return@LaunchedEffect
        // Re-checks after every sleep rather than trusting a single delay, so the flag flips only
        // once the wait itself reports slow; a zero or negative msLeft makes delay return at once.
        while (!wait.slow) delay(wait.msLeft())
        slow = true
    }
    // In onTryAgain, wait.tryAgain() runs before tries++, so the restarted loop reads the reset
    // wait instead of finding it still slow and flipping the flag straight back.
    ReplyWaitCardContent(
        label = label,
        facts = facts,
        slow = slow,
        onTryAgain = { wait.tryAgain(); slow = false; tries++; onTryAgain() },
        modifier = modifier,
    )
}

/** The drawn waiting surface — stateless; shows the label while working, and the
 *  wait-longer text with a retry button once the wait is slow. */
@Composable
fun ReplyWaitCardContent(
    label: String,
    facts: List<UnderstoodFact>,
    slow: Boolean,
    onTryAgain: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ThinkingCard(
        // The label while working; the wait-longer text only once it's actually slow.
        status = if (slow) stringResource(R.string.sh_wait_longer) else label,
        facts = facts,
        modifier = modifier,
    )
    if (slow) GhostButton(stringResource(R.string.mf_retry), onTryAgain, fullWidth = true)
}

/** Maps a desired "anchor the question's top at this Y" offset onto an achievable [0, maxValue]
 *  scroll value, or [maxValue] (reveal the latest) while the question's bounds are unknown. */
internal fun understandScrollTarget(maxValue: Int, questionTop: Int?): Int =
    if (questionTop == null) maxValue else questionTop.coerceIn(0, maxValue)
