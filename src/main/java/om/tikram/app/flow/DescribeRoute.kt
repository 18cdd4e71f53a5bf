/*
 * Builds the Describe step of the ask flow from the model and its ask view. It derives the
 * transcript rows, the thinking indicator, inline questions, the inline summary, one inline card
 * and the entry gate, packs them into a DescribeUiState and passes that to DescribeScreen with
 * callbacks that change FlowModel. Two guarded reads decide what may act or show. The no-invite
 * card runs only under an authority built from the session, context, transcript and spec.
 * Cancellation job and household reads are tagged with a scope key, and their results are dropped
 * once that key changes. Effects publish the composer action to the model and clear it on dispose,
 * resolve a photo download url, and send an optional observation through LocalAskRouteObservation.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.R
import om.tikram.app.data.model.CustomerRoundDetail
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.NoInviteExpiryAttempt
import om.tikram.app.data.model.NoInviteTryAgainAttempt
import om.tikram.app.data.repo.Polling
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.CardHeader
import om.tikram.app.design.HypothesisMeter
import om.tikram.app.design.TikramCard
import om.tikram.app.design.emergencyStringResource
import om.tikram.app.feature.ask.ChatLine
import om.tikram.app.feature.ask.DescribeEntryUi
import om.tikram.app.feature.ask.DescribeScreen
import om.tikram.app.feature.ask.DescribeUiState
import om.tikram.app.feature.ask.NoInviteCardAuthority
import om.tikram.app.feature.ask.NoInviteCardOperations
import om.tikram.app.feature.ask.NoInviteWaitCardHost
import om.tikram.app.feature.ask.PhotoNote
import om.tikram.app.feature.ask.ProblemTree
import om.tikram.app.feature.ask.ThinkingUi
import om.tikram.app.feature.ask.loadChatPhoto
import om.tikram.app.feature.ask.loadChatVideo
import om.tikram.app.feature.ask.noInviteCardAuthority
import om.tikram.app.voice.PlayState

// Observes what the Describe route decided to show; nothing is provided outside of observation hooks.
internal val LocalAskRouteObservation = compositionLocalOf<((AskRouteObservation) -> Unit)?> { null }

/**
 * Reads and writes FlowModel fields directly; replace and go take route names such as "ak-problem"
 * or "mt-offer-detail", and go falls back to replace when the caller passes nothing.
 */
@Composable
fun DescribeRoute(
    model: FlowModel,
    back: () -> Unit,
    replace: (String) -> Unit,
    go: (String) -> Unit = replace,
) {
    val context = LocalContext.current
    // The tree is parsed once per context; any failure opening or parsing the asset gives null
    // instead of throwing, and a null tree makes the restore check below send the customer back to
    // the problem picker.
    val restoreTree = remember(context) {
        runCatching {
            ProblemTree.parse(context.assets.open("taxonomy.json").bufferedReader().use { it.readText() })
        }.getOrNull()
    }
    // A restored entry gate that no longer fits the problem tree sends the customer back to pick a problem.
    LaunchedEffect(model, model.describeEntryRestoring, restoreTree) {
        // Does work only while a restore is in progress; the effect relaunches when the model,
        // that flag or the parsed tree changes.
        if (model.describeEntryRestoring) {
            val tree = restoreTree
            if (tree == null || !model.validateRestoredDescribeGate(tree)) go("ak-problem")
        }
    }
    val view = rememberAskView(model)
    AskFollower(model, view, "ak-describe", replace)
    // The don't-know and skip labels are handed to understoodFacts with the transcript and the
    // model's questions, and at most the first four facts are kept.
    val facts = understoodFacts(
        view.messages,
        model.questions,
        stringResource(R.string.aku_dont_know),
        stringResource(R.string.ob10_skip),
    ).take(4)
    // Hidden when no turn is pending and there are either no facts or a last card; with a pending
    // turn it shows even with zero facts.
    val thinking = if (!model.turnPending && (facts.isEmpty() || view.lastCard != null)) {
        null
    } else {
        ThinkingUi(stringResource(R.string.mf_state_loading_title), facts)
    }
    val photoLabel = stringResource(R.string.flow_photo_attached)
    val videoLabel = stringResource(R.string.flow_video_attached)
    // Without a voice player, a fresh flow holding a default PlayState is collected instead; it is
    // rebuilt only when model.voice changes.
    val playFlow = remember(model.voice) {
        model.voice?.player?.state ?: MutableStateFlow(PlayState())
    }
    val play by playFlow.collectAsStateWithLifecycle()
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val activeContext by model.backend.contexts.active.collectAsStateWithLifecycle()

    // Pairs of message id and seq; any added, removed or reordered message or changed seq gives a
    // different list, which keys the local epoch and is checked again in noInviteCardCurrent.
    val noInviteTranscriptEpoch = view.messages.map { it.id to it.seq }
    // A fresh local epoch whenever anything the no-invite card was built from changes.
    val noInviteLocalCardEpoch = remember(
        session.verifiedUserId,
        session.authGeneration,
        activeContext?.key,
        model.backend.contexts.selectionVersion,
        model.threadId,
        model.askFromSeq,
        noInviteTranscriptEpoch,
        model.roundId,
        model.jobId,
        view.spec?.id,
        view.spec?.version,
    ) { UUID.randomUUID().toString() }
    // Uses the same inputs plus the local epoch, with the user id passed only while signed in; a
    // null result means no no-invite card is offered below.
    val noInviteAuthority = noInviteCardAuthority(
        if (session.signedIn) session.verifiedUserId else null,
        session.authGeneration,
        activeContext?.key,
        model.backend.contexts.selectionVersion,
        model.threadId,
        model.askFromSeq,
        noInviteTranscriptEpoch,
        noInviteLocalCardEpoch,
        model.roundId,
        model.jobId,
        view.spec?.id,
        view.spec?.version,
    )
    // Captured during composition so the card operations can compare them with the model's live
    // values when they are called.
    val modelTranscriptBinding = model.transcriptBinding()
    val modelSpecEpoch = model.specVersion

    // The card may act only while the transcript, spec and card epoch it was built from are still current.
    fun noInviteCardCurrent(authority: NoInviteCardAuthority): Boolean =
        authority == noInviteAuthority &&
            authority.localCardEpoch == noInviteLocalCardEpoch &&
            model.transcriptBinding() == modelTranscriptBinding &&
            model.specVersion == modelSpecEpoch &&
            view.messages.map { it.id to it.seq } == noInviteTranscriptEpoch

    // Rebuilt when the authority, captured binding or spec epoch changes, so each instance
    // compares against the values of the composition that made it.
    val noInviteCardOperations = remember(model, noInviteAuthority, modelTranscriptBinding, modelSpecEpoch) {
        object : NoInviteCardOperations {
            /**
             * Each operation runs under the authority's auth generation and first calls check,
             * which throws IllegalStateException when the card is stale, so a stale card does not
             * reach the backend call.
             */
            override suspend fun detail(authority: NoInviteCardAuthority): CustomerRoundDetail =
                model.backend.ask.withAuthGeneration(authority.authGeneration) {
                    check(noInviteCardCurrent(authority))
                    // Asks for a single entry (limit = 1) of the round the card was built from.
                    model.backend.matching.customerRoundDetail(authority.roundId, limit = 1)
                }

            override suspend fun tryAgain(
                authority: NoInviteCardAuthority,
                attempt: NoInviteTryAgainAttempt,
            ): InviteRound =
                model.backend.ask.withAuthGeneration(authority.authGeneration) {
                    check(noInviteCardCurrent(authority))
                    model.backend.matching.tryAgain(authority.roundId, attempt)
                }

            override suspend fun keepWaiting(
                authority: NoInviteCardAuthority,
                waitId: String,
                attempt: NoInviteExpiryAttempt,
            ): InviteRound =
                model.backend.ask.withAuthGeneration(authority.authGeneration) {
                    check(noInviteCardCurrent(authority))
                    // keepWaiting and close act on the waitId the caller passes, not on the
                    // authority's round id.
                    model.backend.matching.keepWaiting(waitId, attempt)
                }

            override suspend fun close(
                authority: NoInviteCardAuthority,
                waitId: String,
                attempt: NoInviteExpiryAttempt,
            ): InviteRound =
                model.backend.ask.withAuthGeneration(authority.authGeneration) {
                    check(noInviteCardCurrent(authority))
                    model.backend.matching.closeNoInviteRequest(waitId, attempt)
                }
        }
    }

    // Cancellation reads are tied to this user, sign-in and context; any change drops their results.
    val cancellationScopeKey = if (
        session.signedIn &&
        !session.verifiedUserId.isNullOrBlank() &&
        !activeContext?.key.isNullOrBlank()
    ) {
        "${session.verifiedUserId}|${session.authGeneration}|${activeContext?.key}|" +
            "${model.backend.contexts.selectionVersion}"
    } else {
        // A null key turns off both cancellation reads below; a signed-out session or a blank user
        // id or context key lands here.
        null
    }
    val cancellationJobId = model.jobId
    // Reloads when the job id, the scope key or model.reloadTick changes.
    val cancellationJobRead by rememberLoad(cancellationJobId, cancellationScopeKey, model.reloadTick) {
        val id = cancellationJobId ?: return@rememberLoad null
        // With no job id or no scope the load returns null, so cancellationJob stays null.
        val expectedScope = cancellationScopeKey ?: return@rememberLoad null
        // Generation and context key are captured when the load starts; the check throws if the
        // active context changed while the job was being read, so that result is discarded.
        val generation = session.authGeneration
        val contextKey = activeContext?.key
        val job = model.backend.ask.withAuthGeneration(generation) {
            model.backend.jobs.jobNow(id).also {
                check(model.backend.contexts.active.value?.key == contextKey)
            }
        }
        // Tags the job with the scope it was read under so a later scope change can reject it.
        ScopedCancellationValue(expectedScope, job)
    }
    // Accepts the loaded job only if its scope tag equals the current key and its id equals the
    // current job id; right after a context switch the old result is ignored until the reload
    // lands.
    val cancellationJob = cancellationJobRead.valueOrNull
        ?.takeIf { it.scope == cancellationScopeKey && it.value?.id == cancellationJobId }
        ?.value
    // Highest seq in the transcript, or null when it is empty; it is part of the household read's
    // key, so a new message restarts polling.
    val cancellationHistoryRevision = view.messages.maxOfOrNull { it.seq }
    // A blank home id is treated the same as no home.
    val cancellationHomeId = cancellationJob?.homeId?.takeUnless { it.isBlank() }
    val cancellationHouseholdRead by rememberRemote(
        cancellationScopeKey,
        Triple(cancellationJobId, cancellationHomeId, cancellationHistoryRevision),
    ) {
        val expectedScope = cancellationScopeKey
        val homeId = cancellationHomeId
        val generation = session.authGeneration
        val contextKey = activeContext?.key?.takeUnless { it.isBlank() }
        // Polling every 5000 ms starts only with a scope, a home id and a non-blank context key;
        // otherwise the read stays Loading.
        if (expectedScope != null && homeId != null && contextKey != null) {
            Polling.poll(5000L, fetch = CancellationHouseholdRead(model, generation, expectedScope, contextKey))
        } else {
            flowOf(Remote.Loading)
        }
    }
    // A ready value whose scope tag differs from the current key is discarded.
    val readyCancellationHousehold = (cancellationHouseholdRead as? Remote.Ready)?.value
        ?.takeIf { it.scope == cancellationScopeKey }
        ?.value
    // singleOrNull gives null when no home, or more than one home, has the job's home id.
    val cancellationStoredHome = cancellationJob?.let { job ->
        readyCancellationHousehold?.homes?.singleOrNull { it.id == job.homeId }
    }
    // Receives the ready flag, the current and read scopes, the job id, the job, the stored home
    // id and its seesPrices right; the result gates both price arguments to describeLayout.
    val canSeeCancellationHomePrices = cancellationPriceProjectionIsCurrent(
        cancellationHouseholdRead is Remote.Ready,
        cancellationScopeKey,
        ((cancellationHouseholdRead as? Remote.Ready<*>)?.value as? ScopedCancellationValue<*>)?.scope,
        cancellationJobId,
        cancellationJob,
        cancellationStoredHome?.id,
        cancellationStoredHome?.myRights?.seesPrices,
    )

    val myName = verifiedCurrentName(session)
    val pending = model.pendingPhoto()
    val askDestination = askTarget(model, view)
    // The summary is inline only once the entry gate is cleared, the destination is the diagnosis
    // and the household access is not staff.
    val summaryInline = !model.describeEntryRequired &&
        askDestination == "ak-diagnosis" &&
        !model.currentHouseholdAccess().isStaff
    // Questions are inline only once the gate is cleared, at least one question card exists and
    // the destination is understand or diagnosis; both flags can be true at once.
    val questionsInline = !model.describeEntryRequired &&
        view.messages.any { it.kind == "question_card" } &&
        askDestination in setOf("ak-understand", "ak-diagnosis")

    val observe = LocalAskRouteObservation.current
    // The observation is built only when a hook is provided, and SideEffect reports it after each
    // successful composition.
    if (observe != null) {
        val observation = AskRouteObservation(
            when (view.remote) {
                Remote.Loading -> AskRouteRemoteCategory.Loading
                is Remote.Ready -> AskRouteRemoteCategory.Ready
                is Remote.Failed -> AskRouteRemoteCategory.Failed
            },
            view.messages.count { it.kind == "question_card" },
            view.questionIds.size,
            when (askDestination) {
                null -> AskRouteDestinationCategory.None
                "ak-understand" -> AskRouteDestinationCategory.Understand
                "ak-diagnosis" -> AskRouteDestinationCategory.Diagnosis
                else -> AskRouteDestinationCategory.Other
            },
            questionsInline,
        )
        SideEffect { observe(observation) }
    }

    // Card lines exist only while questions are inline; otherwise this list and inlineQuestionUi
    // are empty.
    val inlineLines = if (questionsInline) cardLines(model, view, false) else emptyList()
    val inlinePersistedUnfinished = persistedUnfinishedAnswer(inlineLines.map { it.message }, view.messages)
    val dontKnowLabel = stringResource(R.string.aku_dont_know)
    val skipLabel = stringResource(R.string.ob10_skip)
    // Each line becomes question UI from its message, the transcript and the model's entry for its
    // id, with a null text passed as empty, and is then projected with any reply found for that
    // card.
    val inlineQuestionUi = inlineLines.map { line ->
        projectPersistedAnswerQuestion(
            understandQuestion(
                line.id,
                line.done,
                line.message,
                view.messages,
                model.questions[line.id],
                line.message.text ?: "",
                dontKnowLabel,
                skipLabel,
            ),
            answerReplyForCard(line.message, view.messages),
        )
    }
    val prestartGas = prestartGasValveControl(model, view.messages)
    // The first match wins: a persisted unfinished answer forces Waiting even with inline
    // questions; inline questions without the inline summary derive the action; everything else,
    // including questions shown next to the summary, gets FollowUp.
    val inlineComposerAction = when {
        inlinePersistedUnfinished -> UnderstandComposerAction.Waiting
        questionsInline && !summaryInline -> understandComposerAction(
            model.awaitingCorrection,
            understandComposerWaiting(model),
            inlineQuestionUi,
        )
        else -> UnderstandComposerAction.FollowUp
    }
    // Written to the model after each composition and set back to null on dispose or model change,
    // so the model does not keep this screen's action once it leaves.
    SideEffect { model.describeInlineComposerAction = inlineComposerAction }
    DisposableEffect(model) {
        onDispose { model.describeInlineComposerAction = null }
    }
    // Meter rows appear only with inline questions and no inline summary; an empty list hides the
    // meter and its version key.
    val inlineQuestionHypotheses = if (questionsInline && !summaryInline) meterRows(view.spec) else emptyList()
    // With inline questions, everything from the first question card onward is left out of the
    // transcript; otherwise only the gas question card whose question_ask_id matches is hidden,
    // because PrestartGasValveCard shows it.
    val describeMessages = when {
        questionsInline -> view.messages.takeWhile { it.kind != "question_card" }
        prestartGas?.questionId != null -> view.messages.filterNot {
            it.kind == "question_card" && cardString(it.card, "question_ask_id") == prestartGas.questionId
        }
        else -> view.messages
    }
    val chosenPath = model.askProblemLabel ?: model.pickedPath
    // Videos are filtered out, so the entry gate's count and labels cover photos only.
    val selectedEntryPhotos = (listOfNotNull(model.composerAttachment) + model.composerExtraAttachments)
        .filter { !it.video }

    val watched = model.photoMediaId
    // Resolve the download url of the attached photo once its media id is known.
    LaunchedEffect(watched) {
        val id = watched ?: return@LaunchedEffect
        // Nothing to resolve for a video or when a url is already set.
        if (model.photoIsVideo || !model.photoRemoteUrl.isNullOrBlank()) return@LaunchedEffect
        val url = try {
            model.backend.ask.media(id).downloadUrl?.takeUnless { it.isBlank() }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the effect stops when the media id changes; any other
            // failure leaves the url unset.
            throw cancelled
        } catch (e: Exception) {
            null
        }
        // Stored only if the media id is still the one requested, so a slow reply for an earlier
        // photo is dropped.
        if (url != null && model.photoMediaId == id) model.photoRemoteUrl = url
    }

    // Optimistic texts are left out while questions are inline.
    val layout = describeLayout(
        describeMessages,
        model.typed,
        pending,
        photoLabel,
        ::muscatTime,
        model.openingTextBeforePhoto,
        if (questionsInline) emptyList() else model.optimisticTexts,
        threadScope = model.threadId,
        cancellationJob = cancellationJob,
        cancellationHomeIdWithPriceAccess = cancellationStoredHome?.id?.takeIf { canSeeCancellationHomePrices },
        canSeeCancellationHomePrices = canSeeCancellationHomePrices,
    )
    val failed = model.conversationError
    val safetyRecovery = model.describeSafetyRecovery
    // Server text wins when it is not blank; otherwise the error's string resource is shown.
    val errorLine = when {
        failed == null -> null
        !failed.server.isNullOrBlank() -> failed.server
        else -> stringResource(failed.res)
    }
    // A new threadId gives a new holder that starts at null; the holder itself is passed to the
    // voice helpers so they can update it.
    val editingVoiceState = remember(model.threadId) { mutableStateOf<TranscriptEdit?>(null) }
    var editingVoice by editingVoiceState
    // An edit whose transcript binding went stale is dropped.
    LaunchedEffect(editingVoice?.binding, model.transcriptBinding()) {
        if (editingVoice != null && !model.transcriptBindingCurrent(editingVoice!!.binding)) {
            editingVoice = null
        }
    }
    val serverWait = rememberServerWait()
    // The gas airing note is put ahead of every later row while model.gasAiringNote is set.
    val airing = if (model.gasAiringNote) {
        listOf(ChatLine(emergencyStringResource(R.string.p0_safety_gas_after_yes), false))
    } else {
        emptyList()
    }
    // One invite round load per distinct round id in the layout; key ties each remember to its id
    // so reordered rows do not swap results, and unloaded rounds map to null.
    val rounds = layout.later.filterIsInstance<DescribeRow.Round>().map { it.roundId }.distinct()
        .associateWith { roundId ->
            key(roundId) {
                rememberRemote(roundId) { model.backend.matching.inviteRound(roundId) }.value.valueOrNull
            }
        }
    // Same pattern for repeat rows: one job load per distinct job id, with null until it loads.
    val repeats = layout.later.filterIsInstance<DescribeRow.Repeat>().map { it.jobId }.distinct()
        .associateWith { id ->
            key(id) {
                rememberLoad(id) { model.backend.jobs.jobNow(id) }.value.valueOrNull
            }
        }
    // Round or repeat rows whose event builder returns null are dropped by mapIndexedNotNull; the
    // index feeds the photo keys.
    val later = airing + layout.later.mapIndexedNotNull { index, row ->
        when (row) {
            is DescribeRow.Voice -> key(row.message.id) {
                voiceChatLine(model, row.message, play, myName)
            }
            is DescribeRow.Photo -> ChatLine("", true, null, describePhotoKey(row.note, index), row.note)
            is DescribeRow.Text -> ChatLine(
                row.text,
                row.me,
                null,
                null,
                null,
                row.failedId,
                row.senderKind,
                row.time,
            )
            is DescribeRow.Round -> roundEventUi(model, row, rounds[row.roundId])?.let {
                ChatLine("", false, null, it.key, null, null, null, null, it)
            }
            is DescribeRow.Repeat -> repeatEventUi(row, repeats[row.jobId], model.language)?.let {
                ChatLine("", false, null, it.key, null, null, null, null, it)
            }
        }
    }
    // A pending video gets its own note only when the layout has no opening photo, so it can still
    // show at the top.
    val videoNote = if (pending != null && pending.video && layout.openingPhoto == null) {
        PhotoNote(videoLabel, muscatTime(pending.sentAt), pending.localUri, null, pending.mediaId, true)
    } else {
        null
    }
    val describeVoiceBusy = model.describeVoiceBusy

    Box(Modifier.fillMaxSize()) {
        // Thinking is hidden while questions are inline, the error line moves to voiceEditError
        // during a voice edit, typed text equal to the chosen path is dropped, and the draft shows
        // only while the composer is open and the attach chooser is closed.
        val state = DescribeUiState(
            describeOpener(),
            chosenPath,
            model.category,
            null,
            layout.openingPhoto ?: videoNote,
            if (questionsInline) null else thinking,
            stringResource(understandComposerPlaceholder(inlineComposerAction, model.awaitingCorrection)),
            view.remote is Remote.Failed,
            layout.typed?.takeUnless { it == chosenPath },
            later,
            layout.openingPhoto != null,
            if (editingVoice == null) errorLine else null,
            if (model.composerOpen && !model.attachChooserOpen) model.describeDraft else null,
            serverWait,
            layout.typedFailedId,
            if (model.describeEntryRequired) {
                // The prompt switches to the retake text when the carried voice must be
                // re-recorded; the first enable flag needs no start in progress, no busy voice and
                // no staged content, and the later one also needs no restore and no pending
                // re-record.
                DescribeEntryUi(
                    model.askProblemLabel ?: "",
                    stringResource(
                        if (model.describeCarryRequiresVoiceRerecord) R.string.fl_voice_retake
                        else R.string.akd_describe_prompt,
                    ),
                    stringResource(R.string.akd_add_photos),
                    stringResource(R.string.akd_start_questions),
                    model.describeEntryDraft,
                    selectedEntryPhotos.size,
                    List(selectedEntryPhotos.size) { stringResource(R.string.flow_photo_attached) },
                    pluralStringResource(
                        R.plurals.fr_05_photos,
                        selectedEntryPhotos.size,
                        selectedEntryPhotos.size,
                    ),
                    !model.describeEntryStarting && !describeVoiceBusy && !model.describeEntryHasStagedContent,
                    describeVoiceBusy,
                    !model.describeEntryStarting && !model.describeEntryRestoring && !describeVoiceBusy &&
                        !model.describeCarryRequiresVoiceRerecord,
                    model.describeEntryStarting,
                )
            } else {
                null
            },
        )
        // No mic while an unfinished answer is persisted.
        val mic = if (inlinePersistedUnfinished) null else rememberMicUi(model)
        // The Boolean tells UnderstandRoute whether to include the summary.
        val inlineQuestions: (@Composable (Boolean) -> Unit)? = if (questionsInline) {
            { includeSummary -> UnderstandRoute(model, back, replace, view, true, includeSummary) }
        } else {
            null
        }
        val inlineMeter: (@Composable () -> Unit)? = if (inlineQuestionHypotheses.isNotEmpty()) {
            {
                TikramCard(padding = 16.dp) {
                    CardHeader(
                        stringResource(R.string.aku_meterT),
                        subtitle = stringResource(R.string.aku_meterS),
                    )
                    HypothesisMeter(inlineQuestionHypotheses)
                }
            }
        } else {
            null
        }
        // Joins spec id and version, so the meter's key changes with either one.
        val inlineMeterKey = if (inlineQuestionHypotheses.isNotEmpty()) {
            view.spec?.let { "${it.id}:${it.version}" }
        } else {
            null
        }
        // Only one inline card shows at a time, in this priority: safety recovery, then the
        // prestart gas valve, then the no-invite wait card.
        val inlineCard: (@Composable () -> Unit)? = when {
            safetyRecovery != null -> {
                { DescribeRecoveryCard(model, safetyRecovery, view.messages, replace) }
            }
            prestartGas != null -> {
                { PrestartGasValveCard(model, prestartGas) }
            }
            noInviteAuthority != null -> {
                {
                    // currentAuthority returns null once the card is stale, so the host can stop
                    // offering its actions.
                    NoInviteWaitCardHost(
                        noInviteAuthority,
                        noInviteCardOperations,
                        currentAuthority = { noInviteAuthority.takeIf { noInviteCardCurrent(it) } },
                    )
                }
            }
            else -> null
        }
        val eventId = when (safetyRecovery) {
            is DescribeSafetyRecovery.Hold -> safetyRecovery.eventId
            is DescribeSafetyRecovery.Question -> safetyRecovery.questionAskId
            null -> null
        }
        // Follows the same priority as inlineCard: a recovery joins its event or question id with
        // describeSafetyRecoveryReveal, the gas card joins its event, question and both answer
        // flags, and the wait card joins round id and local epoch.
        val inlineCardKey = eventId?.let { "$it:${model.describeSafetyRecoveryReveal}" }
            ?: prestartGas?.let { "${it.eventId}:${it.questionId}:${it.unsafe}:${it.answeredYes}" }
            ?: noInviteAuthority?.let { "${it.roundId}:${it.localCardEpoch}" }
        val inlineSummary: (@Composable () -> Unit)? = if (summaryInline) {
            { DiagnosisRoute(model, back, go, replace, view, true) }
        } else {
            null
        }
        // Several callbacks check inlinePersistedUnfinished, so camera, mic, photo adding and
        // sending do nothing while an unfinished answer is persisted.
        DescribeScreen(
            state,
            back,
            onCamera = { if (!inlinePersistedUnfinished) openConversationAttachmentChooser(model) },
            onType = {
                model.attachChooserOpen = false
                if (!model.composerOpen) model.invalidateComposerDraft()
                model.composerOpen = true
            },
            onMic = {
                if (!model.describeEntryRequired && !inlinePersistedUnfinished) {
                    model.attachChooserOpen = false
                    // Opening the composer from a closed state first invalidates the old draft;
                    // unlike onType, this path is skipped while the entry gate is required.
                    if (!model.composerOpen) model.invalidateComposerDraft()
                    model.composerOpen = true
                }
            },
            mic = mic,
            onVoice = { action ->
                editingVoice = null
                describeRouteVoiceAction(model, view, editingVoiceState, action)
            },
            editingVoiceId = editingVoice?.messageId,
            editingVoiceWords = editingVoice?.words ?: "",
            editingVoiceTypeInstead = editingVoice?.typeInstead == true,
            editingVoiceSending = editingVoice?.sending == true,
            voiceEditError = if (editingVoice != null) errorLine else null,
            onFixVoice = { id ->
                val binding = model.transcriptBinding()
                val message = view.messages.firstOrNull { it.id == id }
                val words = message?.transcript?.words() ?: message?.text ?: ""
                model.conversationError = null
                if (binding != null) editingVoice = TranscriptEdit(id, false, words, binding)
            },
            onSendVoiceEdit = { words ->
                model.conversationError = null
                editingVoice = editingVoice?.copy(words = words)
                describeRouteSubmitText(model, editingVoiceState, words)
            },
            loadPhoto = { note -> loadChatPhoto(note, describeRouteMediaBytes(model)) },
            loadVideo = { note -> loadChatVideo(note, describeRouteMediaBytes(model)) },
            resolveMediaKind = { id -> model.backend.ask.media(id).kind },
            onDraft = { updateDescribeInlineComposerDraft(model, it, inlineComposerAction, questionsInline) },
            onSendDraft = {
                if (!inlinePersistedUnfinished) {
                    // With inline questions the draft goes through describeRouteSendDraft with the
                    // current action and card lines; otherwise the describe message is sent
                    // directly.
                    if (questionsInline) {
                        describeRouteSendDraft(
                            model, inlineComposerAction, questionsInline, inlinePersistedUnfinished, inlineLines, view, replace,
                        )
                    } else {
                        model.sendDescribe()
                    }
                }
            },
            onDescribeDraft = model::updateDescribeEntryDraft,
            onAddPhotos = { if (!inlinePersistedUnfinished) model.openDescribePhotoChooser() },
            onStartQuestions = model::startDescribeQuestions,
            onTryNow = { wakeServer(model) },
            onRetrySend = { model.retryOptimistic(it) },
            onRound = { event ->
                val offerId = event.offer?.id
                if (event.opens && offerId != null) {
                    // Navigates only for events that open and carry an offer; the offer id is
                    // stored before going to the detail route.
                    model.chosenOfferId = offerId
                    go("mt-offer-detail")
                }
            },
            inlineQuestionsWithSummary = inlineQuestions,
            inlineQuestionSummary = inlineMeter,
            inlineQuestionSummaryVersion = inlineMeterKey,
            inlineRecovery = inlineCard,
            inlineRecoveryVersion = inlineCardKey,
            inlineSummary = inlineSummary,
            inlineQuestionVersion = if (questionsInline) view.messages.lastOrNull()?.seq else null,
            inlineSummaryVersion = if (summaryInline) view.spec?.id else null,
            composerSendEnabled = understandComposerSendEnabled(inlineComposerAction),
            composerSendDisabledHint = if (inlineComposerAction == UnderstandComposerAction.Waiting) {
                // The hint explaining why sending is disabled is shown only for the Waiting
                // action.
                stringResource(understandWaitingHint(model, inlinePersistedUnfinished))
            } else {
                null
            },
        )
        // The dialog and the place gate are composed over the screen inside the same Box.
        RequestHomeChoiceDialog(model)
        JobPlaceGate(model)
    }
}
