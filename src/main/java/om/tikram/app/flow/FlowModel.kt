package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import om.tikram.app.BuildConfig
import om.tikram.app.R
import om.tikram.app.data.TikramData
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.model.ConcernAck
import om.tikram.app.data.model.ConcernSubject
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.InviteTiming
import om.tikram.app.data.model.Job as BackendJob
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.JobRef
import om.tikram.app.data.model.DirectPaySettings
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeHistoryLook
import om.tikram.app.data.model.HomeHistoryUse
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.PinReset
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.data.model.PinResetApproval
import om.tikram.app.data.model.StaffPhoneApproval
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.repo.SessionState
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.session.PrefsLocalStore
import om.tikram.app.data.repo.newId
import om.tikram.app.data.session.SessionStore
import om.tikram.app.design.AppLanguage
import om.tikram.app.design.AvatarKind
import om.tikram.app.feature.ask.HistoryScrollMemory
import om.tikram.app.feature.care.HomeCarePlan
import om.tikram.app.feature.match.NoOffersUi
import om.tikram.app.feature.feedback.FeedbackConversationBinding
import om.tikram.app.feature.feedback.FeedbackTrail
import om.tikram.app.feature.onboarding.HomeError
import om.tikram.app.feature.onboarding.HomeType
import om.tikram.app.feature.onboarding.ListingError
import om.tikram.app.feature.onboarding.ListingKind
import om.tikram.app.feature.onboarding.NameError
import om.tikram.app.feature.onboarding.OtpError
import om.tikram.app.feature.onboarding.PhoneError
import om.tikram.app.feature.onboarding.PinResetGate
import om.tikram.app.feature.onboarding.PinStage
import om.tikram.app.feature.onboarding.Role
import om.tikram.app.feature.onboarding.SetupStyleError
import om.tikram.app.feature.places.JobPlaceChoice
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.pay.PayMethod
import om.tikram.app.location.AndroidTripFixes
import om.tikram.app.location.DistanceSender
import om.tikram.app.location.DistanceSharing
import om.tikram.app.media.Attachment
import om.tikram.app.media.ProfilePhotoStore
import om.tikram.app.notify.LiveInbox
import om.tikram.app.voice.VoiceController
import om.tikram.app.voice.VoiceState

private const val CONFIRM_CARD = "QC.GENERIC.CONFIRM"
private const val CONFIRM_NO = "no"
private const val CONFIRM_YES = "yes"
const val EQUIPMENT_PHOTO_CHIP = "photo"
/**
 * 900_000 ms is 15 minutes.
 */
private const val OFFER_VALID_UNTIL_TOLERANCE_MS = 900_000L

/** True while a voice capture is under way, or was cancelled with a clip still held. */
internal fun voiceBlocksDescribeEntry(state: VoiceState?): Boolean =
    state == VoiceState.Asking ||
        state is VoiceState.Arming ||
        state is VoiceState.Recording ||
        state is VoiceState.Stopping ||
        state is VoiceState.Transcribing ||
        state is VoiceState.Review ||
        state is VoiceState.Sending ||
        (state is VoiceState.Cancelled && state.clip != null)

/**
 * Whether arriving on [route] abandons a required Describe entry.
 *
 * The Describe, safety, problem and AI consent routes do not count, nor
 * does an entry held for safety. A null route is never an abandonment.
 */
internal fun describeEntryAbandonedOnRoute(
    route: String?,
    required: Boolean,
    heldSafety: Boolean,
): Boolean =
    route != null
        && required
        && !heldSafety
        && route != "ak-describe"
        && route != "ak-safety"
        && route != "ak-problem"
        && route != "ob-13-ai-consent"
        && route != "ob-13b-ai-declined"

/**
 * Where a signed-in partner who never finished setup must continue: the
 * name step, then the shop step. null = no verified profile, or the
 * verified profile has both a name and a durable shop.
 */
internal fun partnerOnboardingResumeRoute(
    state: SessionState,
): String? {
    if (!state.signedIn || state.app != "partner") return null
    // The cached profile is used only when its id matches the verified user id, so a stale or
    // unverified profile yields no resume route.
    val me = state.me?.takeIf {
        state.verifiedUserId != null && it.id == state.verifiedUserId
    } ?: return null
    if (me.name.isNullOrBlank()) return "ob-09-name"
    if (!hasServerMerchant(me)) return "ob-09b-who-listed"
    return null
}

/**
 * Only a "pro" context with a non-blank merchant id counts as a server shop; other kinds are
 * ignored.
 */
private fun hasServerMerchant(me: Me): Boolean =
    me.contexts.any { it.kind == "pro" && !it.merchantId.isNullOrBlank() }

/** Where to send a partner after their name has been saved: the licence
 *  step when the verified profile has a server shop, otherwise the shop step. */
internal fun partnerStepAfterName(state: SessionState): String {
    val me = state.me?.takeIf {
        // Not being signed in, or a profile that does not match the verified id, leads to the shop
        // step.
        state.signedIn && state.verifiedUserId != null && it.id == state.verifiedUserId
    }
    return if (me != null && hasServerMerchant(me)) "ob-14-licence" else "ob-09b-who-listed"
}

/** Where to send a partner after the PIN: the name step until the verified
 *  profile has a name, then notifications when a shop exists, otherwise
 *  the shop step. */
internal fun partnerStepAfterPin(state: SessionState): String {
    // Without a verified profile the name step is the fallback, so the name is asked for before
    // anything else.
    val me = verifiedCurrentMe(state) ?: return "ob-09-name"
    if (me.name.isNullOrBlank()) return "ob-09-name"
    return if (hasServerMerchant(me)) "ob-12-notifications" else "ob-09b-who-listed"
}

/** Where to send a customer after the PIN: the name step until the verified
 *  profile has a name, then notifications when AI processing abroad was
 *  consented to, otherwise the style step. */
internal fun customerStepAfterPin(state: SessionState): String {
    val me = verifiedCurrentMe(state) ?: return "ob-09-name"
    if (me.name.isNullOrBlank()) return "ob-09-name"
    // Consent counts only when it is stored as exactly true; a missing key or false leads to the
    // style step.
    return if (me.consents["ai_processing_abroad"] == true) "ob-12-notifications" else "ob-09b-style"
}

/** Genuine connectivity failures only. A request the server refused is
 *  not offline. */
internal fun isOffline(error: Throwable): Boolean =
    error is IOException && error !is TikramApiException

/** When a refused lockout lifts: the server's own figure when it gave a
 *  positive one, the documented figure when it did not. */
internal fun lockSeconds(refused: TikramApiException, documented: Int): Int =
    refused.retryAfterS?.takeIf { it > 0 } ?: documented

/** How long until the digit set that was refused may be asked again.
 *  Zero for any other set. */
internal fun lockSecondsLeft(
    lockedDigits: String?,
    digits: String,
    lockedUntil: Long,
    now: Long,
): Int =
    if (lockedDigits == digits) secondsUntil(lockedUntil, now) else 0

/** Whole seconds from [now] until [until] (ms on one clock), rounded up; zero once passed. */
internal fun secondsUntil(until: Long, now: Long): Int =
    if (until <= now) 0 else ((until - now + 999) / 1000).toInt()

/** The device chooser's code mapped to the server's language vocabulary. */
internal fun apiLanguage(code: String?): String = AppLanguage.api(code)

/** Whether a Home visit starts fresh rather than continuing the Describe
 *  session it came from. A camera return always starts fresh. */
internal fun homeEntryFresh(
    camera: Boolean,
    specId: String?,
    seen: Pair<String, String>?,
    jobId: String?,
    roundId: String?,
): Boolean = camera || !homeEntryContinues(specId, seen, jobId, roundId)

/** Whether Home was entered from the same Describe specification, still
 *  collecting, with no new job or round opened. */
internal fun homeEntryContinues(
    specId: String?,
    seen: Pair<String, String>?,
    jobId: String?,
    roundId: String?,
): Boolean = specId != null
    && jobId == null
    && roundId == null
    && seen != null
    && seen.first == specId
    && seen.second == "collecting"

/** The last segment of the path an upload was stamped with. Null when
 *  there is no path or it is blank. */
internal fun pickedProblem(problemPath: String?): String? {
    val stored = problemPath?.trim()
    // Trimming first makes a whitespace-only path count as no path.
    if (stored.isNullOrEmpty()) return null
    // Without a slash the whole trimmed path is kept, so "a/b/c" gives "c" and "c" gives "c".
    return stored.substringAfterLast('/')
}

/** Whether a new upload belongs to a different problem than the one held.
 *  Unknown on either side is no. */
internal fun pickNeedsNewThread(heldProblemPath: String?, newProblemPath: String?): Boolean {
    // If either side's problem is unknown, the held thread is kept.
    val held = pickedProblem(heldProblemPath) ?: return false
    val picked = pickedProblem(newProblemPath) ?: return false
    return held != picked
}

/** Whether the server refused because the request needs a thread of its
 *  own: exactly a 409 with new_request_needs_new_thread. */
internal fun needsNewRequestThread(error: Throwable): Boolean =
    error is TikramApiException &&
        error.status == 409 &&
        error.code == "new_request_needs_new_thread"

/** Posts to [thread]. When the server answers that the request needs its
 *  own thread, opens one and posts there instead. null when no thread was
 *  opened; the refusal is rethrown when the opened thread is the same one,
 *  and any other refusal is rethrown as is. */
internal suspend fun <T> postInOwnRequestThread(
    thread: String,
    openNewThread: suspend () -> String?,
    post: suspend (String) -> T,
): Pair<String, T>? {
    try {
        // Only a TikramApiException is examined; any other failure from post propagates untouched.
        return thread to post(thread)
    } catch (e: TikramApiException) {
        if (!needsNewRequestThread(e)) throw e
        // When no thread can be opened, the refusal is swallowed and the caller gets null instead
        // of an exception.
        val own = openNewThread() ?: return null
        // Posting again to the same thread would only draw the same refusal, so the original error
        // is rethrown rather than retried.
        if (own == thread) throw e
        return own to post(own)
    }
}

/**
 * The app's state and actions, shared by every route of the main flow.
 *
 * One instance lives for the process ([get]); the routes read its Compose state and call its
 * actions, and the pieces beside this file in `flow/` are its extensions. The ids of an open
 * flow are kept in [SessionStore.flowIds] so [resume] can pick the flow up after a restart.
 */
class FlowModel(
    context: Context,
    val session: SessionStore,
    val backend: TikramBackend,
) {
    /** The application context; the model outlives every Activity. */
    val app: Context = context.applicationContext

    /** Where the model's actions run: the main thread, for as long as the process lives. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** The app language the UI shows, handed in by the nav host on each composition. */
    var language by mutableStateOf(AppLanguage.fromDevice(session.language))

    /** The line the notice toast shows, or null. */
    var notice by mutableStateOf<Notice?>(null)

    /** Bumped by [retry]; screens key their loads on it, so a bump reloads them. */
    var reloadTick by mutableIntStateOf(0)

    /** The in-app notifications: banner, badges, latest link and the pro inbox. */
    val live = LiveInbox()

    /** The role context: households, household access and the role surfaces' busy flags. */
    val roles = RoleState()

    /** Debug builds may assume the demo personas from the context switcher. */
    val devPersonas: Boolean = BuildConfig.DEBUG

    // ── Flow ids: kept in the session by persist() and picked up again by resume() ──
    var jobId by mutableStateOf<String?>(null)
    var roundId by mutableStateOf<String?>(null)
    var intentId by mutableStateOf<String?>(null)
    var chosenOfferId by mutableStateOf<String?>(null)
    var invitationId by mutableStateOf<String?>(null)
    var verifiedJobId by mutableStateOf<String?>(null)
    var notHimJobId by mutableStateOf<String?>(null)
    /** The state key of the job status the flow last followed. */
    var followed by mutableStateOf<String?>(null)
    var awaitingRelease by mutableStateOf(false)
    /** The followed job's public reference; only a well-formed one is held ([noteJobRef]). */
    var jobRef by mutableStateOf<String?>(null)

    // ── The rest of the open flow ──
    var threadId by mutableStateOf<String?>(null)
    /** The message seq the current ask starts from; negative while unknown. */
    var askFromSeq by mutableLongStateOf(-1L)
    /** Elapsed-realtime ms at which the open invite round started; 0 when none. */
    var roundStartedAt by mutableLongStateOf(0L)
    /** The highest job rung ([routeRank]) the flow has reached for [jobId]; -1 when none. */
    var lastJobRank by mutableIntStateOf(-1)
    var category by mutableStateOf<String?>(null)
    var awardedJobId by mutableStateOf<String?>(null)
    var awardSeenJobId by mutableStateOf<String?>(null)
    var techSelected by mutableStateOf(true)
    var householdInviteCode by mutableStateOf<String?>(null)
    var careTaskFocus by mutableStateOf<String?>(null)
    var careAction by mutableStateOf<String?>(null)
    var careLinkOwner by mutableStateOf<String?>(null)

    /** Whether the followed job's arrival is verified. */
    val arrivalVerified: Boolean get() = jobId != null && jobId == verifiedJobId

    // ── Sheets and overlays of the nav host ──
    var switcherOpen by mutableStateOf(false)
    var composerOpen by mutableStateOf(false)
    var attachChooserOpen by mutableStateOf(false)
    var composerSheetPinned by mutableStateOf(false)
    var composerAttachment by mutableStateOf<Attachment?>(null)
    var composerExtraAttachments by mutableStateOf<List<Attachment>>(emptyList())
    var describePhotoChooserOpen by mutableStateOf(false)
    var equipmentPhotoOpen by mutableStateOf(false)
    /** Set when a request needs the AI consent first; the nav host then opens the consent step. */
    var consentAsk by mutableStateOf(false)
    var describeEntryRequired by mutableStateOf(false)
    var localSafetyHold by mutableStateOf(false)

    // ── Ask ──
    /** The customer's own words as sent, shown until the server echoes them; a failed one is retried. */
    var optimisticTexts by mutableStateOf<List<OptimisticText>>(emptyList())
    /** The card answers as sent, shown until the server echoes them; a failed one is retried. */
    var optimisticCardAnswers by mutableStateOf<List<OptimisticCardAnswer>>(emptyList())
    /** How each failed optimistic row is sent again, by its client message id. */
    internal val optimisticRetries = mutableMapOf<String, () -> Unit>()
    /** The composer action a draft was begun under; it decides what the draft is sent as. */
    var understandDraftAction by mutableStateOf<UnderstandComposerAction?>(null)
    /** The inline composer action of the Describe route on screen. */
    var describeInlineComposerAction by mutableStateOf<UnderstandComposerAction?>(null)
    /** What the keyboard's send key does on Understand; null off that screen. */
    var sendUnderstandComposerFromHardware: (() -> Boolean)? = null
    /** The customer said the assistant got the problem wrong; the next words correct it. */
    var awaitingCorrection by mutableStateOf(false)
    /** The gas valve was said to be shut: the airing note shows. */
    var gasAiringNote by mutableStateOf(false)
    /** The Describe entry gate was restored from the saved session and is not checked yet. */
    var describeEntryRestoring by mutableStateOf(false)
    /** The category the problem picker shows; null for the catalogue's root. */
    var pickerParentId by mutableStateOf<String?>(null)
    /** The Describe request was opened on this thread, and the client id of its opening. */
    var describeStartedThreadId by mutableStateOf<String?>(null)
    var describeStartClientMessageId by mutableStateOf<String?>(null)
    /** Bumped whenever the safety recovery card must be drawn afresh. */
    var describeSafetyRecoveryReveal by mutableIntStateOf(0)
    var describeRecoveryGasReopened by mutableStateOf(false)
    var describeRecoveryGasDontKnow by mutableStateOf(false)
    /** The same-visit items ticked on each question card. */
    val sameVisitTicks = mutableStateMapOf<String, List<String>>()
    /** A valve "yes" given before its question card was open, sent once it is. */
    var owedGasValveYes by mutableStateOf<OwedGasValveYes?>(null)
    /** The client message ids of the answer continuations being sent. */
    val continuationsSending = mutableStateListOf<String>()
    // The choice of home a request waits for, while more than one home could hold it.
    var requestHomeChoiceVisible by mutableStateOf(false)
    var requestHomeChoiceHomes by mutableStateOf<List<Home>>(emptyList())
    var requestHomeChoiceHasError by mutableStateOf(false)
    var requestHomeChoiceRetryReady by mutableStateOf(false)
    var requestHomeChoiceSelectedHomeId by mutableStateOf<String?>(null)
    /** The job spec the open ask produced, and its version as last seen. */
    var specId by mutableStateOf<String?>(null)
    var specVersion by mutableIntStateOf(0)
    /** The id and status of the spec last loaded by the ask view. */
    var specStatusSeen by mutableStateOf<Pair<String, String?>?>(null)
    /** True while the assistant's reply to a sent turn is awaited. */
    var turnPending by mutableStateOf(false)
    /** The customer's own words of the open ask, as typed. */
    var typed by mutableStateOf<String?>(null)
    var describeDraft by mutableStateOf("")
    var openingTextBeforePhoto by mutableStateOf(false)
    /** The problem path picked for the open ask, and its trade and group. */
    var pickedPath by mutableStateOf<String?>(null)
    var askProblemPath by mutableStateOf<String?>(null)
    var askTrade by mutableStateOf<String?>(null)
    var askGroup by mutableStateOf<String?>(null)
    // The photo (or video) the assistant asked for, once sent.
    var photoMediaId by mutableStateOf<String?>(null)
    var photoSentAt by mutableStateOf<String?>(null)
    var photoSeen by mutableStateOf(false)
    var photoIsVideo by mutableStateOf(false)
    var photoLocalUri by mutableStateOf<String?>(null)
    var photoRemoteUrl by mutableStateOf<String?>(null)
    var photoCaption by mutableStateOf<String?>(null)
    /** The safety events acknowledged on this device. */
    val safetyAcked = mutableSetOf<String>()
    /** The question cards of the thread by id, and the answers given to them. */
    val questions = mutableMapOf<String, QuestionAsk>()
    val answers = mutableMapOf<String, String>()
    /** The safety text and class of a problem picked from the picker, before any turn. */
    var pickerSafetyText by mutableStateOf<String?>(null)
    var pickerSafetyClass by mutableStateOf<String?>(null)
    /** The question and chip an equipment photo answers, while its chooser is open. */
    var equipmentPhotoFor by mutableStateOf<Pair<String, String>?>(null)
    // The urgent callout offered for an unresolved hazard.
    var urgentHazard by mutableStateOf<UrgentHazard?>(null)
    var urgentDanger by mutableStateOf("")
    var urgentPriceBaisa by mutableStateOf<Long?>(null)
    var urgentEtaMin by mutableStateOf<Int?>(null)
    var urgentConfirmed by mutableStateOf(false)
    /** Where the gas valve question stands, while a gas hold is being resolved. */
    var gasValveGate by mutableStateOf<GasValveGate?>(null)
    /** The request a fresh ask was opened with, until the server takes it. */
    var freshAskRequest by mutableStateOf<AskRequest?>(null)
    /** Bumped whenever a dictated transcript must no longer be bound to the conversation. */
    var transcriptEpoch by mutableLongStateOf(0L)
    // The Describe entry: its draft, and what of its opening the server has taken.
    var describeEntryDraft by mutableStateOf("")
    var describeEntryStarting by mutableStateOf(false)
    var describeEntryVoicePending by mutableStateOf(false)
    var describeEntryVoiceAccepted by mutableStateOf(false)
    /** Bumped whenever the Describe entry is started or given up; late work for an older one is dropped. */
    var describeEntryGeneration by mutableLongStateOf(0L)
    var describeText by mutableStateOf<String?>(null)
    var describeTextClientMessageId by mutableStateOf<String?>(null)
    var describeTextAccepted by mutableStateOf(false)
    var describePhotoClientMessageId by mutableStateOf<String?>(null)
    var describePhotoMediaIds by mutableStateOf<List<String>>(emptyList())
    var describePhotosAccepted by mutableStateOf(false)
    var describeSubmitClientMessageId by mutableStateOf<String?>(null)
    var describeSubmitAccepted by mutableStateOf(false)
    var openingVoiceClientMessageId by mutableStateOf<String?>(null)
    var openingVoiceMessageId by mutableStateOf<String?>(null)
    /** A sent message held for the AI consent, resent once it is given. */
    var pendingSend by mutableStateOf<PendingSend?>(null)
    /** The Describe entry's submit was refused for the AI consent; it starts again once given. */
    var describeHeldConsentPending by mutableStateOf(false)
    /** The words and shots of an ask whose upload stopped part-way, kept for its retry. */
    var retainedAskMedia by mutableStateOf<RetainedAskMedia?>(null)
    // The safety hold the server put on the Describe entry, and its recovery.
    var describeRecoveryState by mutableStateOf<DescribeSafetyRecovery?>(null)
    val describeSafetyRecovery: DescribeSafetyRecovery? get() = describeRecoveryState
    var describeRecoveryBusy by mutableStateOf(false)
    var describeRecoveryFailure by mutableStateOf(false)
    var describeRecoveryGasAcked by mutableStateOf(false)
    /** The safety acknowledgements the server took, by safety event id. */
    val acceptedSafetyAcks = mutableMapOf<String, SafetyAckAttempt>()
    /** The hazard stays after the safety steps. */
    var hazardUnresolved by mutableStateOf(false)
    /** The safety card on screen. */
    internal var shownSafetyCard by mutableStateOf<ShownSafetyCard?>(null)
    // An earlier gas hold being answered before a new request.
    var earlierGasState by mutableStateOf<EarlierGasRecovery?>(null)
    var earlierGasAcked by mutableStateOf(false)
    var earlierGasFailed by mutableStateOf(false)
    var earlierGasDontKnow by mutableStateOf(false)
    var earlierGasReopened by mutableStateOf(false)
    var earlierGasCompletedQuestions by mutableStateOf<Set<String>>(emptySet())
    var earlierGasUnsafe by mutableStateOf(false)
    var earlierGasBusy by mutableStateOf(false)
    /** The answer to the earlier request's valve question being sent, or failed. */
    internal var earlierGasAnswer by mutableStateOf<EarlierGasAnswer?>(null)
    /** Bumped to scroll the safety card's valve question into view. */
    var gasValveReveal by mutableIntStateOf(0)
    /** Bumped by every send; a send that finds it moved on writes nothing more. */
    var askSendEpoch by mutableLongStateOf(0L)
    /** The turn-pending action last begun; only its own finish clears [turnPending]. */
    var turnPendingAction = 0L
    /** The shots of each sent message, by client message id, until the server has taken it. */
    val optimisticMedia = mutableMapOf<String, List<Attachment>>()
    /** The home the request thread is being opened for, and the home the open thread belongs to. */
    internal var requestHomeBinding: RequestHomeBinding? = null
    var requestThreadHomeId by mutableStateOf<String?>(null)
    /** Bumped whenever the composer's draft is thrown away; a send that restores it checks it first. */
    var composerDraftGeneration by mutableLongStateOf(0L)

    /** The failure of the last send, shown in the conversation rather than as a notice. */
    internal var conversationError by mutableStateOf<ConversationError?>(null)

    /** The request waits for the customer to choose which home it is for. */
    class RequestHomeChoicePending : Exception()
    /** No home the request could be for is available. */
    class RequestHomeUnavailable : Exception()

    /** Throws the composer's draft away; a send still running no longer gives it back. */
    fun invalidateComposerDraft() {
        composerDraftGeneration++
        describeDraft = ""
    }

    /** Gives up the required Describe entry and what it staged. */
    fun cancelDescribeEntry() {
        describeEntryGeneration++
        describeEntryRequired = false
        describeEntryStarting = false
        describeEntryDraft = ""
        describeEntryVoicePending = false
        describeEntryVoiceAccepted = false
    }

    /** The home a request thread is opened for, bound to the context it was chosen in. */
    class RequestHomeBinding(val homeId: String?, val contextKey: String?)

    /** The media of an ask whose send did not finish, as far as it got. */
    data class RetainedAskMedia(
        val words: String,
        val shots: List<Attachment>,
        val clientMessageId: String,
        val request: AskRequest,
        val thread: String,
        val askIdentity: String,
        val mediaIds: List<String>,
    )

    /** A safety acknowledgement, with the request and job location it was given under. */
    data class SafetyAckAttempt(
        val eventId: String,
        val threadId: String,
        val requestScope: PendingSend.Scope,
        val requestSpec: String,
        val locationEpoch: Long,
        val locationVersion: Int?,
    )

    // The job's final location (home and room), chosen on the diagnosis, Kashif and staff send.
    internal var finalJobLocation by mutableStateOf(FinalJobLocationState())
    /** Bumped by every open of the final location; a request scope taken under an older one is stale. */
    var finalLocationEpoch = 0L
    /** Bumped by every room load; rooms that arrive for an older load are dropped. */
    var finalLocationRoomLoadEpoch = 0L
    /** The reveal token whose scroll to the location card has been done. */
    var finalLocationRevealShown = 0L
    /** The home last confirmed for a job, by household: the next job starts there. */
    val finalLocationLastHomeByHousehold = mutableMapOf<String, String>()
    /** The scope and spec version the saved homes were last read under. */
    var finalLocationHomesReadScope: FinalLocationRequestScope? = null
    var finalLocationHomesReadVersion: Int? = null
    /** The spec whose location was filled in from a place the customer named. */
    var finalLocationPrefilledSpec by mutableStateOf<String?>(null)
    // The household's history offered with the diagnosis.
    var homeHistory by mutableStateOf<HomeHistoryLook?>(null)
    var homeHistoryBusy by mutableStateOf(false)
    /** Where the diagnosis' conversation was scrolled, by thread. */
    internal val historyScroll = HistoryScrollMemory()
    /** The words and shots a request restarted in another household takes with it. */
    var describeCarry by mutableStateOf<DescribeCarrySnapshot?>(null)
    /** The equipment picker open over the problem picker; null while the plain picker shows. */
    var equipmentPickerSession by mutableStateOf<EquipmentPickerSession?>(null)
    /** Bumped by every open of the problem picker, whose root entry then runs once while pending. */
    var equipmentRootEntryGeneration by mutableLongStateOf(0L)
    var equipmentRootEntryPending by mutableStateOf(false)

    /**
     * The question conversation a feedback report is bound to: the verified user with the auth
     * generation, the active context with its selection version, the open thread with the seq its
     * ask starts from (a new ask in the same thread moves it), and the transcript epoch. null while
     * any of them is missing.
     */
    fun currentFeedbackConversationBinding(): FeedbackConversationBinding? {
        val session = backend.session.state.value
        val userId = session.verifiedUserId ?: return null
        val contextKey = backend.contexts.active.value?.key ?: return null
        val thread = threadId ?: return null
        return FeedbackConversationBinding(
            ownerId = userId,
            authGeneration = session.authGeneration,
            contextKey = contextKey,
            contextSelectionVersion = backend.contexts.selectionChanges?.value ?: backend.contexts.selectionVersion,
            threadId = thread,
            threadEpoch = askFromSeq,
            transcriptEpoch = transcriptEpoch,
        )
    }

    // ── Home ──
    /** The saved-home authority [roles] access was last reconciled against ([RoleGuard]). */
    internal var rolesAccessAuthority by mutableStateOf<SavedHomesAuthority?>(null)
    /** Told of a sign-out before (false) and after (true) the local state is cleared. */
    var careSignedOut: ((Boolean) -> Unit)? = null
    /** Where the own profile photo is stored; set on first use. */
    var profilePhoto: ProfilePhotoStore? = null
    /** The own profile photo as last read, and the owner it was read for. */
    var ownProfilePhotoImage by mutableStateOf<ImageBitmap?>(null)
        private set
    var ownProfilePhotoOwnerKey by mutableStateOf<String?>(null)
        private set
    /** Whether [ownProfilePhotoImage] holds the current owner's stored photo, read or written. */
    var ownProfilePhotoImageLoaded by mutableStateOf(false)
        private set
    private var ownProfilePhotoGeneration = 0
    /** Whether the household uses its past work when describing a problem. */
    var historyUse by mutableStateOf(HomeHistoryUse.Ask)
    var historyUseLoaded by mutableStateOf(false)
    var historyUseSaving by mutableStateOf(false)

    /** The saved-home authority of the active customer context, or null when it is not proven. */
    internal fun currentSavedHomesAuthority(): SavedHomesAuthority? = captureSavedHomesAuthority(
        backend.session.state.value,
        backend.contexts.active.value,
        backend.contexts.contexts.value,
        backend.contexts.selectionVersion,
        backend.contexts.selectionChanges?.value,
    )

    /**
     * Starts a read of the own profile photo for [ownerKey]; a different owner drops the photo
     * held. The generation it returns tells [finishOwnProfilePhotoRead] whether it is still the
     * latest read.
     */
    fun beginOwnProfilePhotoRead(ownerKey: String?): Int {
        if (ownerKey != ownProfilePhotoOwnerKey) {
            ownProfilePhotoImage = null
            ownProfilePhotoImageLoaded = false
            ownProfilePhotoOwnerKey = ownerKey
        }
        return ++ownProfilePhotoGeneration
    }

    /** Keeps [image] as [owner]'s photo when the read is still the latest and for that owner. */
    fun finishOwnProfilePhotoRead(generation: Int, owner: VerifiedPhotoOwner, image: ImageBitmap?) {
        if (generation != ownProfilePhotoGeneration || owner.cacheKey != ownProfilePhotoOwnerKey) return
        ownProfilePhotoImage = image
        ownProfilePhotoImageLoaded = true
    }

    /** Drops the held own profile photo; the next read starts from the store. */
    fun clearOwnProfilePhoto() {
        ownProfilePhotoGeneration++
        ownProfilePhotoImage = null
        ownProfilePhotoOwnerKey = null
        ownProfilePhotoImageLoaded = false
    }

    /** Drops the household's history-use setting; it is read again for the next household. */
    fun clearHomeHistory() {
        historyUse = HomeHistoryUse.Ask
        historyUseLoaded = false
        historyUseSaving = false
    }
    // The home form of setup (ob-10-home) and of Me > home. A pin suggestion counts only while
    // [homePinTicket] is still the ticket it was asked under.
    var homeName by mutableStateOf<String?>(null)
    var homeType by mutableStateOf(HomeType.Villa)
    var homeWilayat by mutableStateOf<String?>(null)
    var homeArea by mutableStateOf("")
    var homeTown by mutableStateOf("")
    var homeSaving by mutableStateOf(false)
    internal var homeError by mutableStateOf<HomeError?>(null)
    var homePin by mutableStateOf<MapPin?>(null)
    /** What autofill last wrote; a field still equal to it is not the user's yet. */
    var homeWilayatAutomatic by mutableStateOf<AutomaticWilayatSelection?>(null)
    var homeTownAutomatic by mutableStateOf<AutomaticTownSelection?>(null)
    var homeAreaAutomatic by mutableStateOf<AutomaticAreaSelection?>(null)
    internal var homePinTicket: HomePinSuggestionTicket? = null
    /** Bumped by every edit of the home form, so a suggestion asked before it is dropped. */
    var homeDraftVersion = 0L
    /** Bumped when the places are dropped (a context change, a sign-out); older replies are stale. */
    var placesEpoch = 0
    /** The contacts' PIN resets and the staff phone moves awaiting this owner, and the one being decided. */
    var pinResetApprovals by mutableStateOf<List<PinResetApproval>>(emptyList())
    var pinResetApprovalBusy by mutableStateOf<String?>(null)
    var staffPhoneApprovals by mutableStateOf<List<StaffPhoneApproval>>(emptyList())
    var staffPhoneApprovalBusy by mutableStateOf<String?>(null)
    /** The household's saved places, as last read for the active context. */
    var savedHomes by mutableStateOf<List<Home>>(emptyList())
    /** The personal home-care plan of the active customer context; [careRevision] moves with each edit. */
    val care: HomeCarePlan = HomeCarePlan(PrefsLocalStore(app)) { careOwner(backend) }
    var careRevision by mutableIntStateOf(0)
    // Me > voluntary fee and Me > direct pay, as last read or saved.
    var voluntaryFeeBp by mutableIntStateOf(0)
    var voluntaryFeeSaving by mutableStateOf(false)
    var directPay by mutableStateOf(DirectPaySettings())
    var directPaySaving by mutableStateOf(false)
    // Me > places (rn-me-places): the write in flight and how the last one ended.
    var placesSaving by mutableStateOf(false)
    var placesOffline by mutableStateOf(false)
    var placesFailed by mutableStateOf(false)
    /** Why the last delete was refused, as the server said it; null when it was not. */
    var placesDeleteBlock by mutableStateOf<String?>(null)
    var placesPublicPinError by mutableStateOf<PublicPinSaveError?>(null)
    /** Bumped by every place write; only the write holding the latest token clears [placesSaving]. */
    var placesWriteOwnerToken = 0L
    /** Bumped by every claimed read of the saved homes; an older read publishes nothing. */
    var savedHomesReadOccurrence = 0L
    /** The user and household of a place create whose outcome is unknown; no second create runs. */
    var uncertainPlaceCreateUserId by mutableStateOf<String?>(null)
    var uncertainPlaceCreateHouseholdId by mutableStateOf<String?>(null)
    val placesCreatePendingUncertain: Boolean
        get() = uncertainPlaceCreateUserId != null &&
            uncertainPlaceCreateUserId == backend.session.state.value.verifiedUserId &&
            uncertainPlaceCreateHouseholdId == backend.contexts.active.value?.householdId
    /** Whether the job place sheet asks where the job is, and the place chosen. */
    var choosePlace by mutableStateOf(false)
    var jobPlace by mutableStateOf<JobPlaceChoice?>(null)
    /** The saved-homes authority the household's places, style and history shown were read under. */
    internal var observedSavedHomesAuthority: SavedHomesAuthority? = null
    /** The verified user of the session, as the session last told; null while signed out. */
    var sessionUserId by mutableStateOf<String?>(null)

    /** Why a public pin was not saved. */
    sealed interface PublicPinSaveError {
        data class TooFar(val maxM: Int, val distanceM: Long) : PublicPinSaveError
        data object PlaceChanged : PublicPinSaveError
    }

    /** The place's public pin changed on the server since the editor opened it. */
    class PublicPinSnapshotChangedException : Exception()

    // ── Match, pay and job ──
    /** What the pay screen pays for; null when nothing is chosen. */
    var payTarget by mutableStateOf<PayTarget?>(null)
    var payMethod by mutableStateOf(PayMethod.Card)
    var selectedPaymentMethodId by mutableStateOf<String?>(null)
    /** Saved cards the server refused as unavailable; the pay screen leaves them out. */
    var staleMethodIds by mutableStateOf<Set<String>>(emptySet())
    /** Why the last payment was declined (a string resource); null when it was not. */
    var declined by mutableStateOf<Int?>(null)
    var paying by mutableStateOf(false)
    /** Set when the offer being paid expired under the payment. */
    var payOfferExpired by mutableStateOf(false)
    /** The last four digits of the card the booked job was paid with. */
    var cardLast4 by mutableStateOf<String?>(null)
    /** The client id of the award being paid; renewed once an award succeeds. */
    var clientAwardId = newId()
    // Adding a card: the attempt, the PSP sheet's token and the sheet.
    var addingCard by mutableStateOf(false)
    var cardSheetOpen by mutableStateOf(false)
    var pendingCardToken: String? = null
    var addClientMethodId: String? = null
    var cardAttemptScope: CardAttemptScope? = null
    /** Until when the PSP holds back saving another card (ISO with offset); null when it does not. */
    var cardSaveCoolingOffUntil by mutableStateOf<String?>(null)
    val cardSaveCoolingOff: Boolean get() = cardSaveCoolingOffUntil != null

    /** One add-card attempt; a newer attempt or a tear-down makes the older one stale. */
    class CardAttemptScope

    // Finishing the visit: confirming the work, the rating draft and its send.
    var confirming by mutableStateOf(false)
    /** Why capturing the payment failed when the work was confirmed; null when it did not. */
    var confirmPayNotice by mutableStateOf<String?>(null)
    var techStars by mutableIntStateOf(0)
    var resultWorks by mutableStateOf(true)
    /** The tip chosen among the suggestions; null for none. */
    var tipIndex by mutableStateOf<Int?>(null)
    var comment by mutableStateOf("")
    var publicReview by mutableStateOf("")
    var rateSending by mutableStateOf(false)
    /** On the fake backend, the run that plays the pro's side of the booked visit. */
    var fakeDriver: Job? = null
    /** The job cancellation the user confirmed and the server accepted; held while its sheet shows. */
    var confirmedJobCancellationScope by mutableStateOf<JobCancellationScope?>(null)
    /** Offers that expired here before the server said so; the offers screens show them expired. */
    var expiredOfferIds by mutableStateOf<Set<String>>(emptySet())
    /** The round that replaced a cancelled (re-quoted) one; its offers carry the re-quote notice. */
    var requotedRoundId by mutableStateOf<String?>(null)
    /** Whether the customer offered time slots with the request; the offer reasons follow it. */
    var customerOfferedSlots by mutableStateOf(false)
    // The invite round being waited on, as its screen last read it.
    var inviteRound by mutableStateOf<InviteRound?>(null)
    var roundLoading by mutableStateOf(false)
    /** What is left of the round before it closes, in ms; null when it has no deadline. */
    var roundSecondsLeft by mutableStateOf<Long?>(null)
    /** The round's offers that can still be picked. */
    var candidates by mutableStateOf<List<Offer>>(emptyList())
    /** The notice the invite screen shows while the round has no offers; null when none. */
    var noOffers by mutableStateOf<NoOffersUi?>(null)
    /** A cancelled round that turned out to have no replacement; its offers are all there is. */
    var requoteNone by mutableStateOf<String?>(null)
    var askAgainBusy by mutableStateOf(false)
    var sendNowBusy by mutableStateOf(false)
    /** The server's last word on when to send a round, and the question its card asks now. */
    var lastInviteTiming by mutableStateOf<InviteTiming?>(null)
    var inviteTimingQuestion by mutableStateOf<InviteTiming?>(null)
    internal var inviteTimingAnswer: CompletableDeferred<String?>? = null

    /** The invite-timing card's answer ("now", "wait", or null when it was dismissed); the card passes it as `model::answerInviteTiming`. */
    fun answerInviteTiming(choice: String?) {
        inviteTimingAnswer?.complete(choice)
    }
    /** The technician whose reviews the reviews screen shows. */
    var reviewTechnicianId by mutableStateOf<String?>(null)
    /** Whom the concern being reported is about, and the avatar its screens show; null when none. */
    var concernSubject by mutableStateOf<ConcernSubject?>(null)
    var concernAvatar by mutableStateOf(AvatarKind.Company)
    var concernText by mutableStateOf("")
    var concernDanger by mutableStateOf(false)
    var concernSending by mutableStateOf(false)
    var concernFailed by mutableStateOf(false)
    /** The receipt of the filed concern; null until it is filed. */
    var concernAck by mutableStateOf<ConcernAck?>(null)
    /** The client id of the concern being filed; a resend after a failure reuses it. */
    var concernClientId: String? = null
    /** Jobs and technicians whose contact a filed concern blocked. */
    var blockedContactIds by mutableStateOf<Set<String>>(emptySet())

    // ── Onboarding ──
    var role by mutableStateOf(Role.Customer)
    var pinStage by mutableStateOf(PinStage.Choose)
    var otpDigits by mutableStateOf("")
    var licenceReturnToOffer by mutableStateOf(false)
    // The phone step. Lockouts hold the digits they were given for and an elapsed-realtime end.
    var phoneDigits by mutableStateOf("")
    var phoneError by mutableStateOf<PhoneError?>(null)
    var phoneSending by mutableStateOf(false)
    var phoneOffline by mutableStateOf(false)
    var phoneLockedDigits: String? = null
    var phoneLockedUntil by mutableLongStateOf(0L)
    var sendJob: Job? = null
    // The code step.
    /** Elapsed-realtime ms from which a new code may be asked for. */
    var otpResendAt by mutableLongStateOf(0L)
    var verifying by mutableStateOf(false)
    internal var otpError by mutableStateOf<OtpError?>(null)
    var otpTriesLeft by mutableStateOf<Int?>(null)
    var otpLockedDigits: String? = null
    var otpLockedUntil by mutableLongStateOf(0L)
    // The PIN step.
    var pinDigits by mutableStateOf("")
    /** The new PIN waiting for its repeat. */
    var pinChosen: String? = null
    /** How far saving a new PIN and registering this device has come, 0 to 1. */
    var keyProgress by mutableFloatStateOf(1f)
    var keyReady by mutableStateOf(true)
    var pinMismatch by mutableStateOf(false)
    var pinFailed by mutableStateOf(false)
    var pinDeviceLinked by mutableStateOf(false)
    var pinDeviceExists by mutableStateOf(false)
    var pinReplacementPending by mutableStateOf(false)
    var pinReplacementId by mutableStateOf<String?>(null)
    var pinReplacementAskOwner by mutableStateOf(false)
    var pinReplacementDenied by mutableStateOf(false)
    var pinReplacementChecking by mutableStateOf(false)
    var pinAbuseMessage by mutableStateOf<String?>(null)
    var pinTesterCode by mutableStateOf("")
    // The forgotten-PIN reset and the PIN change.
    var pinResetGate by mutableStateOf(PinResetGate())
    var pinResetDigits by mutableStateOf("")
    var pinResetBusy by mutableStateOf(false)
    /** Bumped whenever a reset starts or ends; a reply for an older epoch is dropped. */
    var pinResetEpoch = 0L
    var pinResetTicket: PinReset? = null
    /** The new (or current, while changing) PIN typed on the step before. */
    var pinResetFirst: String? = null
    var pinResetPrevious: String? = null
    var pinResetJob: Job? = null
    val pinResetPollMs: Long = PIN_RESET_APPROVALS_POLL_MS
    // The name step.
    var name by mutableStateOf<String?>(null)
    internal var nameError by mutableStateOf<NameError?>(null)
    var nameSaving by mutableStateOf(false)
    // The style step. A load or save counts only while [setupStyleOwner] is still its own.
    var setupStyle by mutableStateOf<StylePreferences?>(null)
    var setupStyleReady by mutableStateOf(false)
    var setupStyleSaving by mutableStateOf(false)
    var setupStyleError by mutableStateOf<SetupStyleError?>(null)
    var setupStyleOwner = 0L
    // The household style of Me > style; a load or save counts only while [householdStyleRequestOwner] is its own.
    var householdStyle by mutableStateOf<StylePreferences?>(null)
    var styleSaving by mutableStateOf(false)
    var styleReadOnly by mutableStateOf(false)
    var styleLoadFailed by mutableStateOf(false)
    var householdStyleRequestOwner = 0L
    // The partner's listing; [listingAttempt] keys one submission.
    internal var listingKind by mutableStateOf<ListingKind?>(null)
    var listingTrade by mutableStateOf<String?>(null)
    var listingCr by mutableStateOf("")
    var listingSaving by mutableStateOf(false)
    internal var listingError by mutableStateOf<ListingError?>(null)
    var listingAttempt: String? = null
    // The partner's licences.
    var licenceRequiredTrades by mutableStateOf<Set<String>>(emptySet())
    var licenceSaving by mutableStateOf(false)
    var licenceStatements by mutableStateOf(session.licenceStatements)
    // The AI consent step.
    var aiConsentSaving by mutableStateOf(false)
    var aiConsentFailed by mutableStateOf(false)

    // ── Pro, technician, staff and ops ──

    // Add Pro (rn-add-pro): the form, and whether the application waits for review.
    var addProTradeName by mutableStateOf("")
    var addProKind by mutableStateOf<String?>(null)
    var addProCr by mutableStateOf("")
    var addProSaving by mutableStateOf(false)
    var addProWaiting by mutableStateOf(false)
    var addProNotice by mutableStateOf<AddProNotice?>(null)
    /** Bumped by every submission and by leaving; a reply to an older one is dropped. */
    var addProAttempt = 0
    /** One key per application, so a retry does not create the business twice. */
    var addProKey: String? = null

    // The pro's offer draft (pr-invite, pr-accept): which invitation it is for, and the window slot.
    var proDraftFor by mutableStateOf<String?>(null)
    var proSlot by mutableIntStateOf(0)
    var proPrice by mutableStateOf("")
    var proMessage by mutableStateOf("")
    var proTime by mutableStateOf("")
    var proDay by mutableIntStateOf(0)
    var proGuaranteeDays by mutableStateOf<Int?>(null)
    var proSending by mutableStateOf(false)
    /** True while the awarded job's technician is being assigned (pr-awarded). */
    var assigning by mutableStateOf(false)
    /** Awards opened from the leads board; each opens on its own only once. */
    val awardSeenJobIds: Set<String> get() = setOfNotNull(awardSeenJobId)

    /** Who declines which invitation, under which account and context; a move of any drops it. */
    data class ProDeclineKey(
        val invitationId: String,
        val userId: String?,
        val authGeneration: Long,
        val contextKey: String?,
        val selectionVersion: Long,
    )
    /** One decline send; a newer one (or none) makes its reply count for nothing. */
    class ProDeclineAttempt(val key: ProDeclineKey)
    var proDeclineAttempt by mutableStateOf<ProDeclineAttempt?>(null)
    /** The last decline failure per invitation, as copy. */
    var proDeclineErrors by mutableStateOf<Map<String, Int>>(emptyMap())

    // The offer form (pr-accept): the technician, validity, diagnosis rule and same-visit prices.
    var proTechIndex by mutableIntStateOf(0)
    var proValidHours by mutableIntStateOf(OfferValidity.DEFAULT_HOURS)
    var proDiagnosisRule by mutableStateOf<String?>(null)
    val proSameVisitPrices = mutableStateMapOf<String, String>()
    /** Set when an invitation opens asking for a quote; the form stages it once. */
    var proNeedsQuote by mutableStateOf(false)
    /** Bumped by every offer send; only the latest clears [proSending]. */
    var proAcceptSendSerial = 0L
    /** Bumped when the pro's drafts are dropped; a reply to an earlier send is then ignored. */
    var offerFlowGeneration = 0

    /** Whose offer on which invitation, under which account and context. */
    data class OfferDraftKey(
        val invitationId: String,
        val userId: String?,
        val authGeneration: Long,
        val contextKey: String?,
    )
    /** One fixed-price offer as sent; a retry of the same offer sends it again under its key. */
    data class OfferAttempt(
        val technicianId: String,
        val window: om.tikram.app.data.model.Window,
        val validHours: Int,
        val notes: String?,
        val idempotencyKey: String,
        val guaranteeDays: Int?,
        val sameVisit: List<om.tikram.app.data.model.OfferLineIn>,
        val sentAtMs: Long,
        val needsRetry: Boolean = false,
    )
    /** The offer the server holds, and whether it differs from what was sent. */
    data class ReturnedOffer(val offer: om.tikram.app.data.model.Offer, val detailsDiffer: Boolean)
    /** An offer this pro has sent, by invitation: active until it expires. */
    data class SentOffer(val invitationId: String, val active: Boolean)
    val offerAttempts = mutableStateMapOf<OfferDraftKey, OfferAttempt>()
    val returnedActiveOffers = mutableStateMapOf<OfferDraftKey, ReturnedOffer>()
    /** Each invitation's offer note, and the note the pro keeps as usual. */
    val offerNotes = mutableStateMapOf<OfferDraftKey, String>()
    var usualOfferNote by mutableStateOf("")

    // Translating what the pro writes (pr-awarded): the prompt, its answer, and a Not now kept for the session.
    var proTranslateOpen by mutableStateOf(false)
    var proTranslateDeferred = false
    var proTranslateAnswer: kotlinx.coroutines.CompletableDeferred<Boolean>? = null
    /** A change order's photos already uploaded, kept so a retry of the same order sends them once. */
    var retainedChangeOrderMedia: RetainedChangeOrderMedia? = null
    /**
     * Shares the technician's distance to the job on the way (at most one job at a time), made on
     * first use; it stops when the session signs out or the context moves ([SessionStateCollector],
     * [UserContextCollector]).
     */
    val distanceSharing: DistanceSharing by lazy {
        DistanceSharing(scope) { DistanceSender(distanceSharingPoster(), AndroidTripFixes(app)) }
    }

    // ── Resume ──
    /** True while [resume] rechecks the saved job. */
    var resuming by mutableStateOf(false)
    /** Bumped by every [resume]; a recheck that finds it moved on drops its result. */
    var resumeGeneration = 0
        private set
    var resumeJob: Job? = null

    /** Stops a [resume] still rechecking, so its result opens nothing after a context change. */
    fun cancelResume() {
        resumeJob?.cancel(); resumeJob = null
        resumeGeneration++
        resuming = false
    }

    // ── Voice and feedback ──
    /** The question the voice note being recorded answers, while its card holds the mic. */
    var voiceAnswerQuestionId by mutableStateOf<String?>(null)
    /** The signed-in person's voice notes ([newVoiceController]); the voice layer draws them. */
    val voice: VoiceController? = newVoiceController()
    /** A voice note the server refused until the AI consent is given waits on this; the consent
     *  step completes it ([resumeVoiceAfterConsent]) and the note goes again. */
    var voiceConsentWait by mutableStateOf<kotlinx.coroutines.CompletableDeferred<Unit>?>(null)
    val voiceConsentPending: Boolean get() = voiceConsentWait != null

    init {
        // The model follows the session and the contexts for as long as it lives.
        scope.launch { backend.session.state.collect(SessionStateCollector(this@FlowModel)) }
        scope.launch { backend.contexts.active.collect(UserContextCollector(this@FlowModel)) }
        scope.launch { backend.contexts.contexts.collect(UserContextListCollector(this@FlowModel)) }
        backend.contexts.selectionChanges?.let { epoch -> scope.launch { collectEpoch(epoch, this@FlowModel) } }
    }

    /** Bumps [reloadTick], so every screen keyed on it loads again. */
    fun retry() {
        reloadTick++
    }

    /** Shows a failure as a notice: offline, or the generic error. */
    fun showError(error: Throwable) {
        FeedbackTrail.error(error)
        notice = Notice(if (isOffline(error)) R.string.mf_state_offline_body else R.string.mf_state_error_body)
    }

    /** Runs [block] in [scope]; a failure calls [onFail] and shows the error. */
    fun launchAction(onFail: () -> Unit = {}, block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                onFail()
                showError(e)
            }
        }

    /** Writes the flow ids to the session under the active context; other saved fields stay. */
    fun persist() {
        session.flowIds = session.flowIds.copy(
            jobId = jobId,
            roundId = roundId,
            paymentIntentId = intentId,
            chosenOfferId = chosenOfferId,
            invitationId = invitationId,
            verifiedJobId = verifiedJobId,
            notHimJobId = notHimJobId,
            followed = followed,
            awaitingRelease = awaitingRelease,
            jobRef = jobRef,
            contextKey = backend.contexts.active.value?.key,
        )
    }

    /** Keeps [raw] as the job reference when it is well formed, otherwise none. */
    fun noteJobRef(raw: String?) {
        jobRef = JobRef.read(raw)
        persist()
    }

    /** Whether [job]'s arrival counts as verified here. */
    fun isVerified(job: BackendJob): Boolean = JobStates.verified(job, verifiedJobId)

    /** Drops the followed job and everything tied to it. */
    fun forgetJob() {
        jobId = null; intentId = null; lastJobRank = -1
        verifiedJobId = null; notHimJobId = null; followed = null
        awaitingRelease = false; jobRef = null
        persist()
    }

    /** Drops the open conversation thread. */
    fun forgetThread() {
        threadId = null
        askFromSeq = -1L
    }

    /** The household rights of the active context. */
    fun currentHouseholdAccess(): HouseholdAccess = roles.access

    /** Where the active context lands once signed in. */
    fun homeRoute(): String = homeRouteFor(backend.contexts.active.value, currentHouseholdAccess().role)

    /**
     * Where the splash hands over: the language step when signed out, otherwise the PIN step,
     * entering the device PIN when one is set and choosing one when not.
     */
    fun afterSplash(): String {
        val state = backend.session.state.value
        if (!state.signedIn) return "ob-02-language"
        pinStage = if (state.hasPin) PinStage.Enter else PinStage.Choose
        return "ob-07-pin"
    }

    /** Whether the verified profile is a partner's who never finished setup. */
    fun hasFreshPartnerResumeProfile(): Boolean =
        partnerOnboardingResumeRoute(backend.session.state.value) != null

    /**
     * Past sign-in and the PIN: a partner who never finished setup continues it; everyone else
     * lands on their home and picks up the saved flow.
     */
    fun continueAfterAuthentication(
        root: (String) -> Unit,
        go: (String) -> Unit,
        freshPartnerResume: Boolean,
    ) {
        val setup = if (freshPartnerResume) partnerOnboardingResumeRoute(backend.session.state.value) else null
        if (setup != null) {
            root(setup)
            return
        }
        root(homeRoute())
        resume(go)
    }

    /**
     * Picks up the flow saved under the active context: restores its ids and rechecks the job
     * before opening its screen through [go].
     */
    fun resume(go: (String) -> Unit) {
        val contextKey = backend.contexts.active.value?.key ?: return
        val saved = session.flowIds.scopedTo(contextKey)
        if (saved.jobId == null) return
        jobId = saved.jobId; roundId = saved.roundId; intentId = saved.paymentIntentId
        chosenOfferId = saved.chosenOfferId; invitationId = saved.invitationId
        verifiedJobId = saved.verifiedJobId; notHimJobId = saved.notHimJobId
        followed = saved.followed; awaitingRelease = saved.awaitingRelease; jobRef = saved.jobRef
        resumeJob?.cancel()
        val generation = ++resumeGeneration
        resuming = true
        resumeJob = scope.launch { FlowModelResume(saved, generation, this@FlowModel, contextKey, go).run() }
    }

    companion object {
        @Volatile
        private var instance: FlowModel? = null

        /** The process-wide model, built on first use on [TikramData]'s backend. */
        fun get(context: Context, session: SessionStore): FlowModel =
            instance ?: synchronized(this) {
                instance ?: FlowModel(context, session, TikramData.backend(context, session))
                    .also { instance = it }
            }

        /**
         * The rung of a job screen, in the order a visit walks them; -1 for any other route.
         * Arrival and working share a rung: both show the pro at the door.
         */
        fun routeRank(route: String?): Int = when (route) {
            "jb-booked" -> 0
            "jb-tracking" -> 1
            "jb-arrival", "jb-tracking-working" -> 2
            "jb-change-order" -> 3
            "jb-done" -> 4
            "jb-rate" -> 5
            "jb-released" -> 6
            else -> -1
        }

        /** The rung of the job screen a job [status] routes to; -1 when it has none. */
        fun jobRank(status: String?): Int = routeRank(JobStates.route(status))

        /**
         * The rung of an Ask screen, in the order a request walks them; -1 for any other route.
         * The question screens share [ASK_QUESTION_RANK], as do the two price screens.
         */
        fun askRank(route: String?): Int = when (route) {
            "ak-describe" -> 0
            "ak-safety" -> 1
            "ak-understand", "ak-selftest", "ak-photo" -> ASK_QUESTION_RANK
            "ak-diagnosis", "ak-kashif" -> 3
            "mt-invite" -> 4
            else -> -1
        }
    }
}
