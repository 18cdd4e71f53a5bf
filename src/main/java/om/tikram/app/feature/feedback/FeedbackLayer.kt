/*
 * Hosts the in-app feedback reporter as a Compose layer over the app content, along with the pure
 * predicates it uses to decide visibility and ownership. FeedbackLayer reads the session state and
 * the outbox outcomes as Compose state. Effects keyed on the verified user id and auth generation
 * re-activate the reporting owner, claim or offer reports filed before sign-in, flush the outbox
 * and announce logged references. A tap on the Bug Tab or a shake snapshots the owner, route,
 * route epoch and conversation binding, then hands them to runFeedbackCapture. The draft sheet and
 * both recovery dialogs act only while the owner and generation still match the live session, and
 * sends pass a callback that re-checks that match.
 */
package om.tikram.app.feature.feedback

import android.view.Window
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import om.tikram.app.data.repo.SessionRepository
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.Notice
import om.tikram.app.flow.questionConversationRoute
import om.tikram.app.notify.InAppRouter
import om.tikram.app.R

/** Time limit for taking the screenshot of a new report. */
private const val CAPTURE_TIMEOUT_MS = 1_500L

/**
 * Claiming needs a real signed-in user. A null id, or one with the pre-auth: prefix, returns false
 * before the router is asked, so a pre-auth id gives false on any route.
 */
internal fun shouldClaimSubmittedFeedbackAfterSignIn(
    verifiedUserId: String?,
    route: String?,
): Boolean = verifiedUserId != null &&
    !verifiedUserId.startsWith("pre-auth:") &&
    InAppRouter.unlocked(route)

/**
 * Keys for effects that must restart when either the verified user or the auth generation changes.
 * Including the generation means a new generation for the same user id still restarts them.
 */
internal fun feedbackIdentityKeys(
    verifiedUserId: String?,
    authGeneration: Long,
): Array<Any?> = arrayOf(verifiedUserId, authGeneration)

/**
 * The claim decision itself is a key, so the claim effect reruns when a route change turns the
 * decision from false to true while user and generation stay the same. A route change that leaves
 * the decision unchanged does not restart it.
 */
internal fun feedbackClaimKeys(
    verifiedUserId: String?,
    authGeneration: Long,
    route: String?,
): Array<Any?> = arrayOf(
    verifiedUserId,
    authGeneration,
    shouldClaimSubmittedFeedbackAfterSignIn(verifiedUserId, route),
)

internal fun feedbackConversationBindingOnRoute(
    model: FlowModel,
    route: String?,
): FeedbackConversationBinding? {
    // The binding is read first and dropped unless the model reports the route as a question
    // conversation route, so callers get null off such routes even when a binding exists.
    val binding = model.currentFeedbackConversationBinding()
    return binding.takeIf { questionConversationRoute(model, route) }
}

/** True only while the route, its conversation binding and the route epoch
 *  are all still the ones seen at the trigger. */
internal fun feedbackCaptureBindingStillCurrent(
    routeAtTrigger: String?,
    routeNow: String?,
    bindingAtTrigger: FeedbackConversationBinding?,
    bindingNow: FeedbackConversationBinding?,
    routeEpochAtTrigger: Long,
    routeEpochNow: Long,
): Boolean =
    bindingAtTrigger == bindingNow &&
        routeAtTrigger == routeNow &&
        routeEpochAtTrigger == routeEpochNow

/**
 * Whether the Bug Tab may show: never with an open draft, while capturing, over
 * the keyboard, on the splash screen or over a modal sheet.
 */
internal fun shouldShowBugTab(
    route: String?,
    draftOpen: Boolean,
    tabHidden: Boolean,
    capturing: Boolean,
    switcherOpen: Boolean,
    composerOpen: Boolean,
    attachChooserOpen: Boolean,
    composerSheetPinned: Boolean,
    keyboardOpen: Boolean = false,
): Boolean {
    // The composer counts as modal on any route other than ak-describe. On ak-describe it counts
    // only when the attach chooser is open or the sheet is pinned. Example: with the composer open
    // on ak-describe and neither flag set, this is false and the tab can still show.
    val composerIsModal =
        composerOpen && (route != "ak-describe" || attachChooserOpen || composerSheetPinned)
    val modalOpen =
        switcherOpen || composerIsModal || attachChooserOpen
    // A null route hides the tab the same way the splash route does.
    return !draftOpen && !tabHidden && !capturing && !keyboardOpen &&
        route != null && route != "ob-01-splash" && !modalOpen
}

/**
 * Whether the Bug Tab's corner is kept free: feedback is on, no keyboard is
 * open and the app is past the splash screen.
 */
internal fun shouldReserveBugTabRail(
    feedbackEnabled: Boolean,
    route: String?,
    keyboardOpen: Boolean,
): Boolean =
    feedbackEnabled && !keyboardOpen && route != null && route != "ob-01-splash"

/**
 * The feedback reporter over the app content: the flag gate, the secure window,
 * the tab and shake triggers, the Bug Tab and the report sheet.
 */
@Composable
internal fun BoxScope.FeedbackLayer(
    model: FlowModel,
    route: String?,
    language: String,
    payAddCardBounds: Rect? = null,
    keyboardOpen: Boolean = false,
) {
    // Nothing to do in the Compose preview host.
    if (LocalInspectionMode.current) return
    // SecureWindow runs before the flag check, so the secure flag is still set or cleared when
    // feedback is turned off.
    val activity = LocalActivity.current
    SecureWindow(activity?.window, route)

    val context = LocalContext.current
    val app = context.applicationContext
    val enabled = FeedbackFlags.isOn(app)
    // Returning here leaves out everything below. With the flag off, no tap recorder, crash
    // handler, shake sensor, dialog or Bug Tab is set up.
    if (!enabled || activity == null) return

    // Keyed on the application context, so the center lookup is kept across recompositions until
    // that context changes.
    val center = remember(app) { FeedbackCenter.get(app) }
    // Collected with lifecycle awareness, so session updates stop reaching this layer while the
    // lifecycle is below STARTED.
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // Kept current for callbacks and the capture coroutine.
    val currentRoute by rememberUpdatedState(route)
    // One epoch tracker per composition. SideEffect feeds it every committed route, so a trigger
    // and its coroutine can compare the epochs they observed.
    val capturePolicy = remember { FeedbackCaptureRouteEpoch() }
    SideEffect { capturePolicy.observe(route) }
    val currentLanguage by rememberUpdatedState(language)
    val currentRtl by rememberUpdatedState(rtl)
    // Logs each new route to the trail; a null route is not logged.
    LaunchedEffect(route) { route?.let(FeedbackTrail::route) }
    var lastLanguage by remember { mutableStateOf<String?>(null) }
    // lastLanguage starts null, so the first run only records the language. Only a later change,
    // from one language to another, is logged.
    LaunchedEffect(language) {
        val previous = lastLanguage
        lastLanguage = language
        if (previous != null && previous != language) FeedbackTrail.language(language)
    }
    val switcherOpen = model.switcherOpen
    // Logged only on opening. Closing the sheet restarts the effect but logs nothing; the same
    // holds for the composer below.
    LaunchedEffect(switcherOpen) { if (switcherOpen) FeedbackTrail.sheet("switcher") }
    val composerOpen = model.composerOpen
    LaunchedEffect(composerOpen) { if (composerOpen) FeedbackTrail.sheet("composer") }
    val notice = model.notice
    // A null notice logs nothing, and a notice equal to the previous key does not restart the
    // effect.
    LaunchedEffect(notice) {
        notice?.let {
            FeedbackTrail.notice(FeedbackTrail.noticeLabel(it, context::getString))
        }
    }

    // Record taps by wrapping the window callback.
    DisposableEffect(activity) {
        val window = activity.window
        val previous = window.callback
        // With no existing callback there is nothing to delegate to, so no recorder is installed.
        if (previous == null) {
            onDispose {}
        } else {
            // The decor view is passed as a lambda, so it is read when the recorder needs it
            // rather than at install time.
            val recorder = TapRecorder(previous, { window.decorView })
            window.callback = recorder
            // The previous callback is restored only if the recorder is still in place, so a
            // wrapper installed later on top of it is not removed.
            onDispose { if (window.callback === recorder) window.callback = previous }
        }
    }

    // Arm the crash handler, then flush the outbox.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once while the layer stays composed; the crash handler is
        // installed before any outbox work.
        FeedbackCrashLog.install(app)
        // Keep the outbox work off the main thread.
        withContext(Dispatchers.IO) {
            // withContext suspends until the requeue finishes on IO, so the flush on the following
            // line starts only after it.
            FeedbackCenter.get(app).outbox.requeueInterruptedForAuthenticatedOwner()
        }
        center.outbox.flush()
    }
    // Restarts on any identity change. With neither a verified user nor a pre-auth feedback owner,
    // the flush is skipped.
    LaunchedEffect(session.authGeneration, session.verifiedUserId) {
        // Flush as soon as there is an owner to send for.
        if (session.verifiedUserId != null || model.backend.session.preAuthFeedbackOwner() != null) {
            center.outbox.flush()
        }
    }

    val outcomes by center.outbox.outcomes.collectAsStateWithLifecycle()
    // Holds the report offered in the unowned dialog below; claimingUnowned disables that dialog's
    // save button while a claim runs.
    var unowned by remember { mutableStateOf<QueuedReport?>(null) }
    var claimingUnowned by remember { mutableStateOf(false) }
    // Ids of the unowned report and the pre-auth draft the user has closed.
    var dismissedUnowned by remember { mutableStateOf<String?>(null) }
    var dismissedPreAuthDraft by remember { mutableStateOf<String?>(null) }
    // The last notice this layer posted. Identity changes clear it from the model only when the
    // model still shows that same instance, leaving other notices alone.
    var feedbackNotice by remember { mutableStateOf<Notice?>(null) }
    // Follow the reporting owner on every identity change.
    LaunchedEffect(*feedbackIdentityKeys(session.verifiedUserId, session.authGeneration)) {
        // reportingOwner returns an owner and generation pair; only the owner id is activated.
        val identity = model.backend.session.reportingOwner(center.outbox.preAuthOwner())
        center.activateOwner(identity.first)
        // A feedback notice posted for the previous owner is dropped.
        if (model.notice === feedbackNotice) model.notice = null
        feedbackNotice = null
    }
    // Computed during composition, so the effect reads the same decision that went into its keys.
    val claimUnlocked = shouldClaimSubmittedFeedbackAfterSignIn(session.verifiedUserId, route)
    LaunchedEffect(*feedbackClaimKeys(session.verifiedUserId, session.authGeneration, route)) {
        // Claim reports submitted before sign-in once the route is unlocked.
        val unlockedOwner = session.verifiedUserId
            ?.takeIf { claimUnlocked }
        // With no verified user or a locked route, unlockedOwner is null and the effect does
        // nothing.
        unlockedOwner?.let { owner ->
            val identity = FeedbackOwner(owner, session.authGeneration)
            // The claim runs on IO and can take time, so the session is read again afterwards. If
            // the user signed out meanwhile, verifiedUserId no longer matches and the flush is
            // skipped.
            withContext(Dispatchers.IO) { center.outbox.claimSubmittedBeforeSignIn(identity) }
            // Flush only if that owner and generation are still current.
            val current = model.backend.session.state.value
            if (current.verifiedUserId == identity.userId &&
                current.authGeneration == identity.generation
            ) {
                center.outbox.flush()
            }
        }
    }
    // Keyed on the draft id and its persisting flag, so the owner is re-activated when a draft
    // appears, goes away, or finishes its write.
    LaunchedEffect(
        session.verifiedUserId,
        session.authGeneration,
        center.draft?.id,
        center.draft?.persisting,
    ) {
        // Re-activate the owner once the draft's write settles, unless the
        // identity has changed in the meantime.
        val current = model.backend.session.state.value
        // session is the value captured at composition. Comparing it with the live state drops a
        // stale run whose identity has already moved on.
        if (current.authGeneration != session.authGeneration ||
            current.verifiedUserId != session.verifiedUserId
        ) return@LaunchedEffect
        center.activateOwner(model.backend.session.reportingOwner(center.outbox.preAuthOwner()).first)
    }
    // A draft written before sign-in, offered to the signed-in user.
    val preAuthDraft = session.verifiedUserId
        ?.takeIf { center.draft == null }
        ?.let { center.preAuthDraft() }
        ?.takeIf { it.id != dismissedPreAuthDraft }
    // Looks for an unowned report only when signed in with no draft, no pre-auth draft and no
    // capture in progress. A report whose id was dismissed is filtered out, so closing the dialog
    // keeps that report from being offered again.
    LaunchedEffect(session.verifiedUserId, session.authGeneration, center.draft, outcomes, preAuthDraft?.id) {
        // If any condition fails, unowned becomes null, which hides its dialog.
        unowned = session.verifiedUserId
            ?.takeIf { center.draft == null && preAuthDraft == null && !center.capturing }
            // Read the outbox off the main thread.
            ?.let { owner ->
                withContext(Dispatchers.IO) {
                    center.outbox.unownedForExplicitSend(owner)?.takeIf { it.id != dismissedUnowned }
                }
            }
    }
    // Shown while preAuthDraft is non-null. Either closing path records its id, which makes
    // preAuthDraft null on the next composition.
    preAuthDraft?.let { disowned ->
        AlertDialog(
            onDismissRequest = { dismissedPreAuthDraft = disowned.id },
            confirmButton = {
                TextButton(
                    onClick = {
                        // Copy the draft to the signed-in owner and send it
                        // while that owner is still current.
                        val beforeCopy = model.backend.session.state.value
                        val copyOwner = beforeCopy.verifiedUserId ?: return@TextButton
                        val copy = center.copyPreAuthDraft(disowned, copyOwner)
                            ?: return@TextButton
                        center.send(
                            copy,
                            isCurrent = {
                                val after = model.backend.session.state.value
                                after.verifiedUserId == copyOwner &&
                                    after.authGeneration == beforeCopy.authGeneration
                            },
                        ) { secureStage ->
                            center.close()
                            // The message depends on the stage passed back: fb_got_it_queued,
                            // unless that stage waits for sign-in, in which case fb_got_it_signin.
                            model.notice = Notice(
                                text = context.getString(
                                    R.string.fb_got_it_queued.takeIf {
                                        !FeedbackCenter.waitsForSignIn(secureStage)
                                    } ?: R.string.fb_got_it_signin,
                                ),
                            )
                        }
                    },
                ) { Text(stringResource(R.string.common_save)) }
            },
            dismissButton = {
                TextButton(onClick = { dismissedPreAuthDraft = disowned.id }) {
                    Text(stringResource(R.string.common_close))
                }
            },
            title = { Text(stringResource(R.string.fb_not_sent_title)) },
            text = {
                Text(
                    stringResource(R.string.fb_not_sent_owner) + "\n\n" +
                        disowned.text,
                )
            },
        )
    }
    // The extra check hides the dialog right after sign-out, before the effect above has rerun and
    // cleared unowned.
    unowned?.takeIf { session.verifiedUserId != null }?.let { disowned ->
        AlertDialog(
            onDismissRequest = {
                dismissedUnowned = disowned.id
                unowned = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // Claim the report for the signed-in owner and generation.
                        val expected = FeedbackOwner(session.verifiedUserId!!, session.authGeneration)
                        claimingUnowned = true
                        scope.launch {
                            // finally resets claimingUnowned even when the claim throws or the
                            // scope is cancelled, so the button does not stay disabled.
                            try {
                                withContext(Dispatchers.IO) { center.outbox.claimUnsent(disowned.id, expected) }
                                val now = model.backend.session.state.value
                                // If the identity changed during the claim, unowned is kept and
                                // nothing is flushed.
                                if (now.verifiedUserId == expected.userId &&
                                    now.authGeneration == expected.generation
                                ) {
                                    unowned = null
                                    center.outbox.flush()
                                }
                            } finally {
                                claimingUnowned = false
                            }
                        }
                    },
                    enabled = !claimingUnowned,
                ) { Text(stringResource(R.string.common_save)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    dismissedUnowned = disowned.id
                    unowned = null
                }) { Text(stringResource(R.string.common_close)) }
            },
            title = { Text(stringResource(R.string.fb_not_sent_title)) },
            text = { Column {
                Text(stringResource(R.string.fb_not_sent_owner))
                Text(disowned.text, modifier = Modifier.padding(top = 8.dp))
            } },
        )
    }
    // Announce the reference, then the number, of a newly logged report.
    LaunchedEffect(outcomes, session.verifiedUserId, center.draft?.id) {
        // The reference is announced before the number, and the 2.5 second delay keeps it visible
        // before the number replaces it. A restart of the effect during the delay cancels the
        // number step.
        center.unannouncedReference(outcomes, session.verifiedUserId)?.let {
            val confession = Notice(text = context.getString(R.string.fb_logged_as, it))
            feedbackNotice = confession
            model.notice = confession
            delay(2_500)
        }
        center.unannouncedNumber(outcomes, session.verifiedUserId)?.let {
            // The number gets a leading #, so 42 is shown as #42 in fb_logged_as.
            val confession = Notice(text = context.getString(R.string.fb_logged_as, "#$it"))
            feedbackNotice = confession
            model.notice = confession
        }
    }

    // Reopen a report the outbox gave up on, unless the user already closed it.
    LaunchedEffect(outcomes, center.draft, session.verifiedUserId, session.authGeneration) {
        // Falls back to the pre-auth feedback owner id when nobody is signed in. With neither,
        // owner is null and no outcome matches below.
        val owner = session.verifiedUserId
            ?: model.backend.session.preAuthFeedbackOwner()?.first
        // Nothing is reopened while the current reporting owner has a draft open or a capture is
        // running.
        if (center.draft?.owner == model.backend.session.reportingOwner(center.outbox.preAuthOwner()).first ||
            center.capturing
        ) return@LaunchedEffect
        // Takes the first Waiting outcome for this owner whose reason is gave_up and that the user
        // has not closed; if there is none, the effect returns.
        val stuckId = outcomes.values.firstOrNull {
            it.owner == owner && owner != null &&
                it.state == ReportOutcome.State.Waiting &&
                it.reason == "gave_up" &&
                it.id !in center.gaveUpClosedIds()
        }?.id ?: return@LaunchedEffect
        // Read the report off the main thread.
        val original = withContext(Dispatchers.IO) {
            // A null result means the report was not found, and nothing is shown.
            findGaveUpReport(center, stuckId, owner)
        }
            ?: return@LaunchedEffect
        // The snapshot uses the report's own screen as its route, but today's language and
        // direction, with secure set to false.
        val captured = FeedbackCenter.snapshot(
            context = context,
            model = model,
            route = original.screen,
            language = currentLanguage,
            rtl = currentRtl,
            reportId = original.id,
            trigger = "tab",
            secure = false,
        )
        center.showGaveUp(original, captured)
    }

    // Starts a report from the tab or a shake, bound to the owner, route and
    // conversation seen at the trigger.
    val trigger by rememberUpdatedState<(String) -> Unit> { kind ->
        center.activateOwner(model.backend.session.reportingOwner(center.outbox.preAuthOwner()).first)
        // The owner is activated first; a trigger while a draft is open or a capture runs then
        // stops here. capturing is set before the coroutine launches, so a second trigger in the
        // same frame sees it and returns.
        if (center.draft != null || center.capturing) return@rememberUpdatedState
        center.capturing = true
        val owner = model.backend.session.reportingOwner(center.outbox.preAuthOwner())
        val ownerId = owner.first
        val authGeneration = owner.second
        val routeAtTrigger = currentRoute
        // The epoch seen at trigger time is compared later against a fresh observe, to notice that
        // the route moved before the capture ran.
        val routeEpochAtTrigger = capturePolicy.observe(routeAtTrigger)
        // A binding is kept only for the owner and auth generation seen at the trigger; one left
        // from another user gives null.
        val bindingAtTrigger = feedbackConversationBindingOnRoute(model, routeAtTrigger)
            ?.takeIf {
                it.ownerId == ownerId &&
                    it.authGeneration == authGeneration
            }
        scope.launch {
            val routeNow = currentRoute
            // The conversation is only kept if nothing moved since the trigger.
            val conversation = bindingAtTrigger?.takeIf {
                feedbackCaptureBindingStillCurrent(
                    routeAtTrigger = routeAtTrigger,
                    routeNow = routeNow,
                    bindingAtTrigger = it,
                    bindingNow = feedbackConversationBindingOnRoute(model, routeNow),
                    routeEpochAtTrigger = routeEpochAtTrigger,
                    routeEpochNow = capturePolicy.observe(routeNow),
                )
            }
            // Route, language and direction are passed as lambdas, so the capture reads their
            // values when it uses them rather than at the trigger.
            runFeedbackCapture(
                routeAtTrigger = routeAtTrigger,
                conversationAtTrigger = conversation,
                model = model,
                routeEpochAtTrigger = routeEpochAtTrigger,
                captureRouteEpoch = capturePolicy,
                center = center,
                context = context,
                kind = kind,
                ownerAtTrigger = ownerId,
                generationAtTrigger = authGeneration,
                activity = activity,
                currentRoute = { currentRoute },
                currentLanguage = { currentLanguage },
                currentRtl = { currentRtl },
            )
        }
    }

    // A shake starts a report while the screen is resumed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, app) {
        // trigger is read through rememberUpdatedState, so the sensor calls the latest lambda
        // without being recreated.
        val shake = ShakeSensor(app) { trigger("shake") }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> shake.start()
                Lifecycle.Event.ON_PAUSE -> shake.stop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) shake.start()
        // The observer is removed before the sensor stops, so a later ON_RESUME cannot restart it.
        onDispose {
            lifecycle.removeObserver(observer)
            shake.stop()
        }
    }

    // Only a draft that belongs to the current reporting owner is shown.
    val draft = center.draft?.takeIf {
        // A draft from another owner, such as one from before sign-in, stays in the center but is
        // not shown and does not count as an open draft for the tab.
        it.owner == model.backend.session.reportingOwner(center.outbox.preAuthOwner()).first
    }
    val tabVisible = shouldShowBugTab(
        route = route,
        draftOpen = draft != null,
        tabHidden = center.tabHidden,
        capturing = center.capturing,
        switcherOpen = model.switcherOpen,
        composerOpen = model.composerOpen,
        attachChooserOpen = model.attachChooserOpen,
        composerSheetPinned = model.composerSheetPinned,
        keyboardOpen = keyboardOpen,
    )
    if (tabVisible) {
        // On pay-accept the tab gets the card bounds to avoid; on other routes no bounds are
        // passed.
        BugTab(
            position = center.tabPosition,
            onPosition = { center.tabPosition = it },
            onTap = { trigger("tab") },
            onHide = {
                center.tabHidden = true
                model.notice = Notice(text = context.getString(R.string.fb_tab_hidden))
            },
            payRoute = route == "pay-accept",
            avoidBoundsInRoot = if (route == "pay-accept") payAddCardBounds else null,
        )
    }

    draft?.let { current ->
        val outcome = outcomes[current.id]
        // Move the sheet to the stage the outbox reports, while the draft, its
        // outcome and the signed-in owner still agree.
        LaunchedEffect(current, outcome, session.authGeneration) {
            // The stage moves only when the outcome, draft and active owner are the same owner
            // without the pre-auth: prefix, and the generation is unchanged since composition. A
            // null outcome does not match.
            val activeOwner = model.backend.session.reportingOwner(center.outbox.preAuthOwner()).first
            if (outcome?.owner == current.owner &&
                current.owner == activeOwner &&
                !activeOwner.startsWith("pre-auth:") &&
                model.backend.session.state.value.authGeneration == session.authGeneration
            ) {
                // If stageOf returns null, the sheet keeps its current stage.
                center.stageOf(outcome)?.let { current.stage = it }
            }
        }
        // While the draft sheet shows, back closes it instead of leaving the screen.
        BackHandler(enabled = true) { center.close() }
        // Rendering is redone only when the draft, its activity option or its screenshot removal
        // changes; text edits on the same draft do not redo it.
        val (called, deviceId) = remember(
            current, current.includeActivity, current.screenshotRemoved,
        ) { center.rendered(current) }
        val ui = center.ui(current, called, deviceId)
        FeedbackSheet(
            ui = ui,
            onTextChange = { current.text = it },
            onRemoveScreenshot = { current.screenshotRemoved = true },
            onRestoreScreenshot = { current.screenshotRemoved = false },
            onIncludeActivityChange = { current.includeActivity = it },
            onToggleWhatWeSend = current::toggleWhatWeSend,
            onToggleTechnical = current::toggleTechnical,
            onSend = {
                val beforeSend = model.backend.session.state.value
                val owner = model.backend.session.reportingOwner(center.outbox.preAuthOwner()).first
                center.send(current, {
                    // The callback reads the live session each time it runs, so it returns false
                    // once the draft owner, reporting owner or generation differs from what was
                    // seen at the tap.
                    val sessionNow = model.backend.session
                    val after = sessionNow.state.value
                    current.owner == owner &&
                        sessionNow.reportingOwner(center.outbox.preAuthOwner()).first == owner &&
                        after.authGeneration == beforeSend.authGeneration
                }) { secureStage ->
                    center.close()
                    // Same message choice as for the copied pre-auth draft.
                    model.notice = Notice(
                        text = context.getString(
                            R.string.fb_got_it_queued.takeIf {
                                !FeedbackCenter.waitsForSignIn(secureStage)
                            } ?: R.string.fb_got_it_signin,
                        ),
                    )
                }
            },
            onClose = { center.close() },
            onRetry = { center.retry(current) },
        )
    }
}

/**
 * Sets FLAG_SECURE on the window while the route is a secure screen and clears
 * it otherwise.
 */
@Composable
private fun SecureWindow(window: Window?, route: String?) {
    // Computed on each composition, so moving into or out of a secure screen restarts the effect
    // below.
    val secure = SecureScreens.isSecure(route)
    // Also keyed on the window, so a new window has the flag set or cleared as well.
    DisposableEffect(window, secure) {
        // A null window, as when there is no activity, is left untouched.
        if (window != null) {
            if (secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        onDispose {}
    }
}

/**
 * The owner a report is filed under: the verified user, else the session's
 * pre-auth owner, else the outbox's pre-auth owner, with the current auth
 * generation.
 */
internal fun SessionRepository.reportingOwner(preAuthOwner: String): Pair<String, Long> {
    // Resolution order, for example: a signed-in user u with generation 3 gives (u, 3). Without a
    // user, the session's pre-auth owner pair is returned as it stands. Otherwise the given id is
    // paired with the current generation.
    val sessionState = state.value
    sessionState.verifiedUserId?.let { return it to sessionState.authGeneration }
    preAuthFeedbackOwner()?.let { return it }
    return preAuthOwner to sessionState.authGeneration
}
