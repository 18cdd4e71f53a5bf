/*
 * Shows a card for a round's "no invite" wait and lets the user try again, keep waiting or close
 * the request, with each read and post tied to one NoInviteCardAuthority snapshot.
 * noInviteCardAuthority builds that snapshot, and isBoundNoInviteDetail and projectNoInviteCard
 * accept a round detail only while the snapshot still matches the current one and the detail's
 * round, thread and job spec. NoInviteWaitCardHost re-reads the detail every 15 seconds while the
 * screen is started, and it runs actions through runNoInviteCardAction. Reads and actions share
 * one Mutex, and a running or failed action stops the polling loop until the outcome is handled.
 * NoInviteWaitCardContent only draws the state the host gives it.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.CustomerRoundDetail
import om.tikram.app.data.model.NoInviteExpiryAttempt
import om.tikram.app.data.model.NoInviteTryAgainAttempt
import om.tikram.app.data.model.NoInviteWait
import om.tikram.app.data.net.AuthIdentityChangedException

/**
 * Pause after each successful read before the polling loop reads again; a failed read ends the
 * loop instead of waiting.
 */
private const val NoInviteRefreshIntervalMs = 15_000L

/**
 * Returns null unless the user, context, thread, round and spec ids are all non-blank, the spec
 * version is positive, the three counters are non-negative and the card epoch is non-blank. The
 * job id is optional: a blank one is stored as null. For example, jobSpecVersion 0 or null gives
 * no authority, so no card is shown.
 */
fun noInviteCardAuthority(
    verifiedUserId: String?,
    authGeneration: Long,
    contextKey: String?,
    contextSelectionVersion: Long,
    threadId: String?,
    askFromSeq: Long,
    transcriptEpoch: List<Pair<String, Long>>,
    localCardEpoch: String,
    roundId: String?,
    jobId: String?,
    jobSpecId: String?,
    jobSpecVersion: Int?,
): NoInviteCardAuthority? {
    val user = verifiedUserId?.takeIf { it.isNotBlank() } ?: return null
    val context = contextKey?.takeIf { it.isNotBlank() } ?: return null
    val thread = threadId?.takeIf { it.isNotBlank() } ?: return null
    val round = roundId?.takeIf { it.isNotBlank() } ?: return null
    val spec = jobSpecId?.takeIf { it.isNotBlank() } ?: return null
    val version = jobSpecVersion?.takeIf { it > 0 }?.toLong() ?: return null
    if (
        authGeneration < 0L ||
        contextSelectionVersion < 0L ||
        askFromSeq < 0L ||
        localCardEpoch.isBlank()
    ) {
        return null
    }
    // transcriptEpoch.toList() gives the authority its own list, so later changes to the caller's
    // list do not change the snapshot.
    return NoInviteCardAuthority(
        user,
        authGeneration,
        context,
        contextSelectionVersion,
        thread,
        askFromSeq,
        transcriptEpoch.toList(),
        localCardEpoch,
        round,
        jobId?.takeIf { it.isNotBlank() },
        spec,
        version,
    )
}

/**
 * Null either when the detail fails the binding checks or when it carries no noInvite section.
 */
fun projectNoInviteCard(
    expected: NoInviteCardAuthority,
    current: NoInviteCardAuthority?,
    detail: CustomerRoundDetail,
): NoInviteCardProjection? {
    if (!isBoundNoInviteDetail(expected, current, detail)) return null
    return detail.noInvite?.let(::NoInviteCardProjection)
}

/**
 * True only while the card's snapshot still equals the current one, and the detail belongs to the
 * same round, thread and exact job spec id and version. The job id is compared only when the
 * snapshot has one, so a snapshot without a job id accepts any job id in the detail.
 */
fun isBoundNoInviteDetail(
    expected: NoInviteCardAuthority,
    current: NoInviteCardAuthority?,
    detail: CustomerRoundDetail,
): Boolean {
    if (current != expected) return false
    if (detail.roundId != expected.roundId || detail.threadId != expected.threadId) return false
    if (expected.jobId != null && detail.jobId != expected.jobId) return false
    return detail.jobSpecId == expected.jobSpecId &&
        detail.jobSpecVersion == expected.jobSpecVersion
}

/**
 * Runs one action against the latest server state and re-checks the authority around every
 * suspending call, returning Stale whenever it has changed. Coroutine cancellation is rethrown and
 * never turned into an outcome. Failed(false) means the pre-read failed and nothing was posted.
 * Failed(true) means the post itself threw, so it may have reached the server.
 */
suspend fun runNoInviteCardAction(
    authority: NoInviteCardAuthority,
    requested: NoInviteActionAttempt,
    operations: NoInviteCardOperations,
    currentAuthority: () -> NoInviteCardAuthority?,
    retryAfterPossiblePost: Boolean,
): NoInviteActionOutcome {
    if (currentAuthority() != authority) return NoInviteActionOutcome.Stale
    // The wait is re-read first unless an earlier post may already have been sent.
    if (!retryAfterPossiblePost) {
        val latest = try {
            operations.detail(authority)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: AuthIdentityChangedException) {
            return NoInviteActionOutcome.Stale
        } catch (_: Exception) {
            // The read failed before any post, so the host may safely re-read on retry.
            return if (currentAuthority() == authority) NoInviteActionOutcome.Failed(false) else NoInviteActionOutcome.Stale
        }
        if (currentAuthority() != authority) return NoInviteActionOutcome.Stale
        // The binding is checked again here against a fresh currentAuthority() read.
        val latestProjection = projectNoInviteCard(authority, currentAuthority(), latest)
        val latestWait = latestProjection?.wait
        // If the wait moved on, for example from revision 3 to 4 after the user pressed the
        // button, nothing is posted. The fresh projection goes back to the host, which shows it
        // instead.
        if (latestWait == null || !sameActionGeneration(requested, latestWait, authority.jobSpecVersion)) {
            return NoInviteActionOutcome.Outdated(latestProjection)
        }
    }
    if (currentAuthority() != authority) return NoInviteActionOutcome.Stale
    return try {
        // Try-again passes only its attempt value, while keep-waiting and close also pass the wait
        // id they were created for.
        when (requested) {
            is NoInviteActionAttempt.TryAgain -> operations.tryAgain(authority, requested.value)
            is NoInviteActionAttempt.KeepWaiting -> operations.keepWaiting(
                authority,
                requested.waitId,
                requested.value,
            )
            is NoInviteActionAttempt.Close -> operations.close(
                authority,
                requested.waitId,
                requested.value,
            )
        }
        // The post went through, but a changed authority means the card must not show the result.
        if (currentAuthority() == authority) {
            NoInviteActionOutcome.Completed
        } else {
            NoInviteActionOutcome.Stale
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: AuthIdentityChangedException) {
        NoInviteActionOutcome.Stale
    } catch (_: TikramApiException) {
        // The API rejected the call, so the host reloads the wait instead of offering an exact
        // retry.
        NoInviteActionOutcome.RefreshRequired
    } catch (_: Exception) {
        // Any other failure during the post is reported as possibly sent. The host then skips the
        // pre-read on retry, because that read could already show the effect of this post and
        // report Outdated.
        NoInviteActionOutcome.Failed(true)
    }
}

/**
 * Keeps all card state keyed on the authority, so a new authority starts fresh with Loading and no
 * pending action.
 */
@Composable
fun NoInviteWaitCardHost(
    authority: NoInviteCardAuthority,
    operations: NoInviteCardOperations,
    currentAuthority: () -> NoInviteCardAuthority?,
) {
    val owner = LocalLifecycleOwner.current
    // Seeded from the current lifecycle state so that a card composed on a started screen begins
    // polling at once.
    val foreground = remember(owner) {
        mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_PAUSE also counts as background here, so polling stops as soon as the screen
                // is paused, not only when it is stopped.
                Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME -> foreground.value = true
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> {
                    foreground.value = false
                }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // The observer is removed when the owner changes or the card leaves composition.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    // Incrementing this restarts the polling effect, which it uses as a key.
    val refreshEpoch = remember(authority) { mutableIntStateOf(0) }
    val load = remember(authority) { mutableStateOf<NoInviteCardLoad>(NoInviteCardLoad.Loading) }
    // A non-null attempt starts the action effect, and it is kept after a failure so the exact
    // same attempt can be resent.
    val attempt = remember(authority) { mutableStateOf<NoInviteActionAttempt?>(null) }
    // Incrementing this reruns the stored attempt without changing it.
    val actionEpoch = remember(authority) { mutableIntStateOf(0) }
    val actionRunning = remember(authority) { mutableStateOf(false) }
    val refreshing = remember(authority) { mutableStateOf(false) }
    val actionError = remember(authority) { mutableStateOf(false) }
    // Passed as retryAfterPossiblePost, so a retry after Failed(true) skips the pre-read.
    val postMayHaveBeenSent = remember(authority) { mutableStateOf(false) }
    // Holds each poll read and each action while they run, so a read and a post never overlap.
    val operationMutex = remember(authority) { Mutex() }

    // Restarting on actionRunning or actionError cancels a running loop, and the new run exits at
    // once while either flag is set.
    LaunchedEffect(
        authority,
        refreshEpoch.intValue,
        foreground.value,
        actionRunning.value,
        actionError.value,
    ) {
        // Nothing is read in the background or while an action is running or failed.
        if (!foreground.value || actionRunning.value || actionError.value) return@LaunchedEffect
        var first = true
        while (isActive && currentAuthority() == authority && !actionRunning.value && !actionError.value) {
            // After the first read a Ready card stays visible during later refreshes instead of
            // flickering back to Loading every 15 seconds.
            if (first || load.value !is NoInviteCardLoad.Ready) {
                load.value = NoInviteCardLoad.Loading
            }
            refreshing.value = true
            val detail = try {
                operationMutex.withLock {
                    // The authority may have changed while waiting for the lock, which shows up
                    // here as null.
                    if (currentAuthority() != authority) null else operations.detail(authority)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // A read failure ends the loop, and the card then shows the unavailable text with
                // its Refresh button, which restarts the loop.
                load.value = if (currentAuthority() == authority) NoInviteCardLoad.Failed else NoInviteCardLoad.Hidden
                refreshing.value = false
                return@LaunchedEffect
            }
            refreshing.value = false
            if (currentAuthority() != authority) {
                load.value = NoInviteCardLoad.Hidden
                return@LaunchedEffect
            }
            if (detail == null) {
                load.value = NoInviteCardLoad.Hidden
                return@LaunchedEffect
            }
            // A detail that no longer matches the snapshot ends polling and hides the card.
            if (!isBoundNoInviteDetail(authority, currentAuthority(), detail)) {
                if (load.value !is NoInviteCardLoad.Failed) {
                    load.value = NoInviteCardLoad.Hidden
                }
                return@LaunchedEffect
            }
            // A bound detail without a wait hides the card, but the loop keeps reading so that a
            // wait that appears later is shown.
            val projected = projectNoInviteCard(authority, currentAuthority(), detail)
            load.value = if (projected == null) {
                NoInviteCardLoad.Hidden
            } else {
                NoInviteCardLoad.Ready(projected)
            }
            delay(NoInviteRefreshIntervalMs)
            first = false
        }
    }

    // Keyed on attempt, so clearing it at the end relaunches the effect, and the relaunch returns
    // at the first line.
    LaunchedEffect(authority, attempt.value, actionEpoch.intValue) {
        val requested = attempt.value ?: return@LaunchedEffect
        // Setting this first cancels the polling loop, and withLock below waits for any read that
        // is already in flight.
        actionRunning.value = true
        actionError.value = false
        val outcome = operationMutex.withLock {
            runNoInviteCardAction(
                authority = authority,
                requested = requested,
                operations = operations,
                currentAuthority = currentAuthority,
                retryAfterPossiblePost = postMayHaveBeenSent.value,
            )
        }
        // Stale hides the card, Outdated shows the newer wait, and Completed or RefreshRequired
        // reload it by bumping refreshEpoch. Each of these clears the attempt.
        when (outcome) {
            NoInviteActionOutcome.Stale -> {
                attempt.value = null
                actionRunning.value = false
                actionError.value = false
                load.value = NoInviteCardLoad.Hidden
            }
            is NoInviteActionOutcome.Outdated -> {
                attempt.value = null
                actionRunning.value = false
                actionError.value = false
                postMayHaveBeenSent.value = false
                load.value = outcome.latest?.let(NoInviteCardLoad::Ready) ?: NoInviteCardLoad.Hidden
            }
            NoInviteActionOutcome.RefreshRequired,
            NoInviteActionOutcome.Completed -> {
                attempt.value = null
                actionRunning.value = false
                actionError.value = false
                postMayHaveBeenSent.value = false
                load.value = NoInviteCardLoad.Loading
                refreshEpoch.intValue += 1
            }
            is NoInviteActionOutcome.Failed -> {
                // On failure the attempt stays stored and actionError disables the action buttons
                // and polling until the user retries or refreshes.
                if (currentAuthority() == authority) {
                    actionRunning.value = false
                    actionError.value = true
                    postMayHaveBeenSent.value = outcome.postMayHaveBeenSent
                }
            }
        }
    }

    // A Ready state from an older authority is never shown, even before the keyed state is
    // replaced.
    val wait = (load.value as? NoInviteCardLoad.Ready)
        ?.projection
        ?.takeIf { currentAuthority() == authority }
        ?.wait
    // The unavailable state is also gated on the authority, so a read failure from an older
    // snapshot draws nothing.
    val unavailable = load.value == NoInviteCardLoad.Failed && currentAuthority() == authority
    if (wait != null || unavailable) {
        NoInviteWaitCardContent(
            wait = wait,
            unavailable = unavailable,
            busy = actionRunning.value || refreshing.value,
            failed = actionError.value,
            onTryAgain = {
                wait?.let { current ->
                    val existing = attempt.value as? NoInviteActionAttempt.TryAgain
                    // A pending try-again keeps its first value. Otherwise a new random id is
                    // paired with the shown wait's revision, the spec version and the wait id,
                    // which sameActionGeneration later checks against the server.
                    attempt.value = NoInviteActionAttempt.TryAgain(
                        existing?.value ?: NoInviteTryAgainAttempt(
                            UUID.randomUUID().toString(),
                            current.revision,
                            authority.jobSpecVersion,
                            current.waitId,
                        ),
                    )
                    // A fresh user action always re-reads the wait before posting.
                    postMayHaveBeenSent.value = false
                    // Set at once so the buttons disable before the action effect starts.
                    actionRunning.value = true
                }
            },
            onKeepWaiting = {
                wait?.let { current ->
                    val existing = attempt.value as? NoInviteActionAttempt.KeepWaiting
                    // Same rule as try-again: a pending keep-waiting attempt is reused, otherwise
                    // a new one is stamped with the shown revision and spec version.
                    attempt.value = NoInviteActionAttempt.KeepWaiting(
                        value = existing?.value ?: NoInviteExpiryAttempt(
                            UUID.randomUUID().toString(),
                            current.revision,
                            authority.jobSpecVersion,
                        ),
                        waitId = current.waitId,
                    )
                    postMayHaveBeenSent.value = false
                    actionRunning.value = true
                }
            },
            onClose = {
                wait?.let { current ->
                    val existing = attempt.value as? NoInviteActionAttempt.Close
                    // A close attempt is built the same way, reusing a pending one and keeping the
                    // wait id next to the value.
                    attempt.value = NoInviteActionAttempt.Close(
                        value = existing?.value ?: NoInviteExpiryAttempt(
                            UUID.randomUUID().toString(),
                            current.revision,
                            authority.jobSpecVersion,
                        ),
                        waitId = current.waitId,
                    )
                    postMayHaveBeenSent.value = false
                    actionRunning.value = true
                }
            },
            onRetryExact = {
                actionRunning.value = true
                actionEpoch.intValue += 1
            },
            onRefresh = {
                attempt.value = null
                actionError.value = false
                postMayHaveBeenSent.value = false
                load.value = NoInviteCardLoad.Loading
                refreshEpoch.intValue += 1
            },
        )
    }
}

/**
 * Draws nothing unless there is a wait or the read failed. The action buttons are disabled while
 * busy or after a failed action, and the exact-retry button appears only after a failure. Refresh
 * is disabled only while busy.
 */
@Composable
fun NoInviteWaitCardContent(
    wait: NoInviteWait?,
    unavailable: Boolean = false,
    busy: Boolean,
    failed: Boolean,
    onTryAgain: () -> Unit,
    onKeepWaiting: () -> Unit,
    onClose: () -> Unit,
    onRetryExact: () -> Unit,
    onRefresh: () -> Unit,
) {
    // With no wait, all three capabilities are false, so an unavailable card shows only the title,
    // the error text and the buttons that need no wait.
    val canTryAgain = wait?.tryAgainAvailable == true
    val canKeepWaiting = wait?.supports("keep_waiting") == true
    val canClose = wait?.supports("close_request") == true
    if (wait == null && !unavailable) return
    Card(Modifier.fillMaxWidth().testTag(NoInviteWaitCardTag)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.no_invite_wait_title))
            when {
                // The read-failure text takes precedence over the wait body.
                unavailable -> Text(stringResource(R.string.no_invite_read_failed))
                // The body text appears only when at least one action is offered.
                canTryAgain || canKeepWaiting || canClose -> {
                    Text(stringResource(R.string.no_invite_wait_body))
                }
            }
            if (canTryAgain) {
                Button(
                    onClick = onTryAgain,
                    enabled = !busy && !failed,
                    modifier = Modifier.fillMaxWidth().testTag(NoInviteTryAgainTag),
                ) { Text(stringResource(R.string.no_invite_try_again)) }
            }
            if (canKeepWaiting) {
                OutlinedButton(
                    onClick = onKeepWaiting,
                    enabled = !busy && !failed,
                    modifier = Modifier.fillMaxWidth().testTag(NoInviteKeepWaitingTag),
                ) { Text(stringResource(R.string.no_invite_keep_waiting)) }
            }
            if (canClose) {
                TextButton(
                    onClick = onClose,
                    enabled = !busy && !failed,
                    modifier = Modifier.fillMaxWidth().testTag(NoInviteCloseTag),
                ) { Text(stringResource(R.string.no_invite_close_request)) }
            }
            if (busy) {
                Text(stringResource(R.string.no_invite_action_pending))
            }
            if (failed) {
                Text(stringResource(R.string.no_invite_action_failed))
                TextButton(
                    onClick = onRetryExact,
                    modifier = Modifier.testTag(NoInviteRetryExactTag),
                ) { Text(stringResource(R.string.no_invite_action_retry)) }
            }
            // Always present, so a failed or unavailable card can still recover by reading again.
            TextButton(
                onClick = onRefresh,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().testTag(NoInviteRefreshTag),
            ) { Text(stringResource(R.string.no_invite_refresh)) }
        }
    }
}

/**
 * An attempt still applies only if the latest wait has the same id and revision, the spec version
 * is unchanged and the server still offers that action. A try-again attempt carries its wait id in
 * its value, while the other two carry it beside the value.
 */
private fun sameActionGeneration(
    requested: NoInviteActionAttempt,
    latest: NoInviteWait,
    jobSpecVersion: Long,
): Boolean = when (requested) {
    is NoInviteActionAttempt.TryAgain -> {
        requested.value.waitId == latest.waitId &&
            requested.value.expectedWaitRevision == latest.revision &&
            requested.value.expectedJobSpecVersion == jobSpecVersion &&
            latest.tryAgainAvailable
    }
    is NoInviteActionAttempt.KeepWaiting -> {
        requested.waitId == latest.waitId &&
            requested.value.expectedWaitRevision == latest.revision &&
            requested.value.expectedJobSpecVersion == jobSpecVersion &&
            latest.supports("keep_waiting")
    }
    is NoInviteActionAttempt.Close -> {
        requested.waitId == latest.waitId &&
            requested.value.expectedWaitRevision == latest.revision &&
            requested.value.expectedJobSpecVersion == jobSpecVersion &&
            latest.supports("close_request")
    }
}

/**
 * Test tags for finding the card and its buttons in UI tests.
 */
const val NoInviteWaitCardTag = "no-invite-wait-card"
const val NoInviteTryAgainTag = "no-invite-try-again"
const val NoInviteKeepWaitingTag = "no-invite-keep-waiting"
const val NoInviteCloseTag = "no-invite-close"
const val NoInviteRetryExactTag = "no-invite-retry-exact"
const val NoInviteRefreshTag = "no-invite-refresh"
