package om.tikram.app.feature.feedback

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import om.tikram.app.data.cmf.CmfCodec
import om.tikram.app.data.repo.newId
import om.tikram.app.data.session.Hex
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.activeHouseholdRole
import om.tikram.app.flow.surfaceOf

/**
 * The single feedback coordinator. It owns the open draft, the drafts parked per owner, the submit
 * pipeline, the outbox, the floating tab state and the one-time announcements. The production
 * instance is memoised by [get].
 */
class FeedbackCenter private constructor(app: Context) {

    /**
     * SupervisorJob keeps one failed send from cancelling the others. Main.immediate keeps every
     * draft and state write on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val outbox: FeedbackOutbox = FeedbackOutbox.get(app)

    /** The open sheet's draft, if any. One at a time; the sheet edits these fields directly. */
    var draft: Draft? by mutableStateOf(null)
        private set

    /** Drafts for other owners, parked when the active owner changes. Keyed by owner. */
    private val parkedDrafts = HashMap<String, Draft>()

    /** Whether the floating tab is hidden. */
    var tabHidden by mutableStateOf(false)

    /** The floating tab's position, once placed. */
    var tabPosition by mutableStateOf<Offset?>(null)

    /** True while a screenshot is being captured. */
    var capturing by mutableStateOf(false)

    /** Reports whose issue number was already announced, so each speaks once. */
    private val announced = HashSet<String>()

    /** Reports whose tracking reference was already announced. */
    private val announcedReferences = HashSet<String>()

    /** Gave-up reports the user already saw and dismissed in this process, so they don't
     * resurface on the next outcome observation. Not persisted across restarts. */
    private val gaveUpClosed = HashSet<String>()

    /**
     * Make [owner]'s draft the open one: the current draft stays if it already belongs to [owner];
     * otherwise it is parked and [owner]'s parked draft, if any, is restored.
     */
    fun activateOwner(owner: String) {
        val old = draft
        if (old != null && old.owner == owner) {
            // The same owner keeps its draft. A send left in Sending with nothing in flight is
            // still recovered.
            recoverDraft(old, { outbox.hasStored(old.id) }, outbox.outcomes.value[old.id] != null)
            return
        }
        // A draft with a null owner is not parked and is dropped here.
        if (old != null && old.owner != null) parkedDrafts[old.owner] = old
        draft = parkedDrafts.remove(owner)
        draft?.let { recoverDraft(it, { outbox.hasStored(it.id) }, outbox.outcomes.value[it.id] != null) }
    }

    /**
     * A parked pre-auth draft is offered only when it has text, is still composing and is not
     * encoding.
     */
    fun preAuthDraft(): Draft? = parkedDrafts[outbox.preAuthOwner()]?.takeIf {
        it.text.isNotBlank() && it.stage is SheetStage.Compose && !it.encoding
    }

    /** Move a parked pre-auth draft to [owner] as a fresh copy with a new id, unless another draft
     * is open or the source is still encoding. The copy gets its own bitmap; the source's is
     * recycled and the source is dropped from the parked drafts. */
    fun copyPreAuthDraft(source: Draft, owner: String): Draft? {
        // The identity check refuses a source that is no longer the parked draft for its owner. An
        // encoding source still has its bitmap in use by the send pipeline.
        if (draft != null || parkedDrafts[source.owner] !== source || source.encoding) return null
        // The copy is independent, so recycling the source's bitmap below leaves it intact. An
        // already recycled source gives a draft with no screenshot.
        val copiedBitmap = source.bitmap?.takeIf { !it.isRecycled }?.copy(Bitmap.Config.ARGB_8888, false)
        val copy = Draft(
            id = newId(),
            trigger = source.trigger,
            screen = source.screen,
            secure = source.secure,
            bitmap = copiedBitmap,
            thumbnail = copiedBitmap?.let(::thumbnailOf),
            template = source.template,
            owner = owner,
            conversationBinding = null,
        )
        copy.text = source.text
        copy.screenshotRemoved = source.screenshotRemoved
        copy.includeActivity = source.includeActivity
        parkedDrafts.remove(source.owner)
        source.bitmap?.recycle()
        draft = copy
        return copy
    }

    /** Open the composer over whatever the user was doing. */
    fun open(draft: Draft) {
        this.draft?.bitmap?.recycle()
        this.draft = draft
    }

    /** Ids of gave-up reports the user dismissed this session. */
    fun gaveUpClosedIds(): Set<String> = gaveUpClosed

    fun close() {
        val open = draft ?: return
        // A gave-up report the user dismissed must not reappear on the next outcome observation.
        (open.stage as? SheetStage.Failed)?.takeIf { it.reason == "gave_up" }?.let { gaveUpClosed += open.id }
        draft = null
        (open.stage as? SheetStage.Sent)?.let {
            // The sheet already showed this number or reference, so no separate announcement
            // follows.
            if (it.issueNumber != null) announced += open.id
            if (it.reference != null) announcedReferences += open.id
        }
        // A draft closed unsent silences every pending announcement.
        if (closedUnsent(open.stage)) silenceAnnouncements(outbox.outcomes.value, announced, announcedReferences)
        // While encoding, the send pipeline still owns the bitmap.
        if (!open.encoding) open.bitmap?.recycle()
    }

    /** Reopen a gave-up report as a draft with its stored text back, unless a draft is already
     * open or the user dismissed it this session. */
    fun showGaveUp(report: QueuedReport, template: MetaInput) {
        // Only a gave-up report opens, and a dismissed one stays closed for this process.
        if (draft != null || report.id in gaveUpClosed || report.status != "gave_up") return
        val shown = Draft(report.id, "tab", report.screen, secure = false, bitmap = null, thumbnail = null,
            template = template, owner = report.owner,
            conversationBinding = conversationBindingForOwner(report.owner, report.conversationBinding))
        shown.text = report.text
        shown.stage = SheetStage.Failed("gave_up", null, null)
        draft = shown
    }

    // The sheet reads these to render.

    fun rendered(draft: Draft): Pair<List<String>, String> {
        val input = draft.input()
        // With activity excluded, no trail steps are listed.
        val trail = if (draft.includeActivity) FeedbackTrail.steps(input.trail) else emptyList()
        return trail to FeedbackMeta.render(FeedbackMeta.build(input))
    }

    fun ui(draft: Draft, steps: List<String>, whatWeSend: String): FeedbackSheetUi = sheetUi(draft, steps, whatWeSend)

    /**
     * Submit [draft]. Preparation runs on Dispatchers.Default; results are published only while
     * [isCurrent] still holds, so a navigated-away sheet never overwrites its successor.
     */
    fun send(
        draft: Draft,
        isCurrent: () -> Boolean = { false },
        onStored: (SheetStage) -> Unit = {},
    ) {
        // The default isCurrent returns false, so callers that omit it send nothing.
        if (!isCurrent()) return
        // Blank text or a send already in progress is ignored, so a double tap queues one report.
        if (draft.text.isBlank() || draft.stage is SheetStage.Sending) return
        draft.stage = SheetStage.Sending
        // encoding and persisting keep recoverDraft from resetting this draft while the send is in
        // flight.
        draft.encoding = true
        draft.persisting = true
        scope.launch {
            try {
                val now = System.currentTimeMillis()
                val input = draft.input(now)
                // The queued report carries the trimmed text, capped at 4000 chars; the fitted meta
                // is added during preparation.
                val bare = QueuedReport(
                    id = draft.id, createdAtMs = now, text = draft.text.trim().take(FeedbackIn.TEXT_MAX),
                    screen = draft.screen, owner = draft.owner ?: outbox.preAuthOwner(),
                    conversationBinding = conversationBindingForOwner(draft.owner, draft.conversationBinding),
                    autoSendAfterSignIn = shouldAutoSendAfterSignIn(draft.owner ?: outbox.preAuthOwner()),
                )
                // Only an attached, unrecycled bitmap is sent. Withheld, removed or failed
                // screenshots go without image bytes.
                val shot = draft.bitmap?.takeIf { draft.screenshotState == ScreenshotState.Attached && !it.isRecycled }
                var prepared: Pair<QueuedReport, ByteArray?>? = null
                val failure = try {
                    withContext(Dispatchers.Default) {
                        // The encoder is passed as a lambda, so JPEG compression runs inside the
                        // Default dispatcher and inside prepareAndSubmit's failure handling.
                        prepareAndSubmit(bare, input, shot?.let { { Screenshot.encode(it) } }) { report, jpeg ->
                            prepared = report to jpeg
                        }
                    }
                } finally {
                    draft.encoding = false
                    // close() leaves the bitmap alone while encoding. If the draft is now neither
                    // open nor parked, nothing else will recycle it, so it is recycled here.
                    if (this@FeedbackCenter.draft !== draft && parkedDrafts[draft.owner] !== draft) draft.bitmap?.recycle()
                }
                // A sheet that is no longer current gets no stage, and its prepared report is not
                // stored.
                if (!isCurrent()) return@launch
                if (failure != null) {
                    draft.stage = failure
                } else {
                    // prepared is set by the submit callback, which runs only when preparation
                    // returned no failure.
                    val (stored, jpeg) = prepared ?: return@launch
                    try {
                        outbox.storeAndSchedule(stored, jpeg)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The disk refused the queued copy. Say so rather than sit "sending"
                        // forever with nothing behind it; the user can try again.
                        if (isCurrent()) draft.stage = SheetStage.Failed("disk", e.javaClass.simpleName, null)
                        return@launch
                    }
                    // This is cleared before the currency check, so a draft the user left can
                    // still be recovered later.
                    draft.persisting = false
                    if (!isCurrent()) return@launch
                    val staged = stageAfterLocalSave(bare.owner)
                    draft.stage = staged
                    // onStored fires only while this draft is still the open one, not for a parked
                    // one.
                    if (this@FeedbackCenter.draft === draft) onStored(staged)
                }
            } finally {
                // This covers every exit, including failure and cancellation, so recoverDraft is
                // never blocked forever.
                draft.persisting = false
            }
        }
    }

    /**
     * Re-send. A gave-up report is retried by the outbox under its own id; any other failure
     * starts a fresh draft with a new id and the same content.
     */
    fun retry(draft: Draft) {
        // A gave-up report keeps its id because the outbox still holds it. Other failures never
        // reached the outbox under that id.
        val gaveUp = (draft.stage as? SheetStage.Failed)?.reason == "gave_up"
        if (gaveUp) {
            // Choosing to send again ends the dismissed suppression: if it gives up again it
            // must surface again.
            gaveUpClosed -= draft.id
            draft.stage = SheetStage.Sending
            outbox.retry(draft.id)
        } else {
            // The new draft takes over the same bitmap and thumbnail objects, and the old draft is
            // replaced without recycling.
            this.draft = FeedbackCenter.Draft(newId(), draft.trigger, draft.screen, draft.secure, draft.bitmap, draft.thumbnail, draft.template, draft.owner, conversationBindingForOwner(draft.owner, draft.conversationBinding)).apply {
                text = draft.text
                screenshotRemoved = draft.screenshotRemoved
                includeActivity = draft.includeActivity
            }
        }
    }

    /** The staged outcome of one report. Delegates to [stageFor] so the mapping stays one testable
     *  function. `null` means there is no outcome or it is still sending. */
    fun stageOf(outcome: ReportOutcome?): SheetStage? = stageFor(outcome, System.currentTimeMillis())

    /**
     * A newly-filed issue number to announce, or null. [owner] is the account every announcement
     * is scoped to; the open draft is skipped.
     */
    fun unannouncedNumber(outcomes: Map<String, ReportOutcome>, owner: String?): Long? {
        // Without an account there is nothing to announce.
        owner ?: return null
        val openId = draft?.id
        for ((id, outcome) in outcomes) {
            val number = outcome.issueNumber ?: continue
            // The open draft is skipped because its sheet shows the outcome itself.
            if (outcome.owner != owner || id == openId || id in announced) continue
            // It is marked before returning, so each call yields at most one number and later
            // calls move on to the next.
            announced += id
            return number
        }
        return null
    }

    /** A newly-acknowledged tracking reference to show, once. Scoped by account and open draft. */
    fun unannouncedReference(outcomes: Map<String, ReportOutcome>, owner: String?): String? =
        nextUnannouncedReference(outcomes, owner, draft?.id, announcedReferences)

    /** One feedback composer's state; the sheet edits its fields directly. */
    class Draft(
        val id: String,
        val trigger: String,
        val screen: String?,
        val secure: Boolean,
        val bitmap: Bitmap?,
        /** Scaled once per captured screenshot so recomposition reuses it. */
        val thumbnail: ImageBitmap?,
        val template: MetaInput,
        val owner: String? = null,
        /** Captured with [owner]. */
        val conversationBinding: FeedbackConversationBinding? = null,
    ) {
        var text by mutableStateOf("")
        var screenshotRemoved by mutableStateOf(false)
        var includeActivity by mutableStateOf(true)
        var whatWeSendOpen by mutableStateOf(false)
        var technicalOpen by mutableStateOf(false)
        var stage by mutableStateOf<SheetStage>(SheetStage.Compose)
        // This is a plain field, not Compose state, so changing it triggers no recomposition.
        var encoding = false
        /** True while a send is in flight, until it is stored or fails. */
        var persisting by mutableStateOf(false)

        // The order matters. A secure draft reads Withheld even with no bitmap, and removal only
        // counts when a bitmap exists.
        val screenshotState get() = when {
            secure -> ScreenshotState.Withheld
            bitmap == null -> ScreenshotState.Failed
            screenshotRemoved -> ScreenshotState.Removed
            else -> ScreenshotState.Attached
        }

        /** Closing "what we send" also closes the technical details. */
        fun toggleWhatWeSend() {
            whatWeSendOpen = !whatWeSendOpen
            if (!whatWeSendOpen) technicalOpen = false
        }

        // Technical details cannot be toggled while "what we send" is closed.
        fun toggleTechnical() { if (whatWeSendOpen) technicalOpen = !technicalOpen }

        /** The capture-time meta with the user's *current* choices folded in, so "what we send"
         * matches what is sent. The clock defaults to the capture time. */
        fun input(nowMs: Long = template.nowMs) = template.copy(
            includeActivity = includeActivity,
            screenshot = when (screenshotState) {
                ScreenshotState.Attached -> "attached"; ScreenshotState.Removed -> "removed"
                ScreenshotState.Withheld -> "withheld_secure"; ScreenshotState.Failed -> "failed"
            },
            nowMs = nowMs,
            muscat = if (nowMs == template.nowMs) template.muscat else FeedbackDeviceInfo.muscat(nowMs),
            utc = if (nowMs == template.nowMs) template.utc else FeedbackDeviceInfo.utc(nowMs),
        )
    }

    companion object {
        fun get(context: Context): FeedbackCenter {
            // Double-checked locking on the volatile field. The application context keeps the
            // singleton from holding an Activity.
            return instance ?: synchronized(this) {
                instance ?: FeedbackCenter(context.applicationContext).also { instance = it }
            }
        }

        @Volatile private var instance: FeedbackCenter? = null

        internal const val PREPARE_FAILED = "prepare_failed"

        /** Longest edge of the preview thumbnail, in pixels. */
        internal const val THUMBNAIL_EDGE_PX = 640

        /** Scaled-down preview of [bitmap]. */
        fun thumbnailOf(bitmap: Bitmap): ImageBitmap =
            Screenshot.scaled(bitmap, THUMBNAIL_EDGE_PX).asImageBitmap()

        /** True when the draft has no owner or a pre-auth owner. */
        fun requiresExplicitSend(owner: String?): Boolean =
            owner == null || owner.startsWith("pre-auth:")

        /** A draft with a pre-auth owner is sent automatically once the user signs in. */
        fun shouldAutoSendAfterSignIn(owner: String?): Boolean = owner?.startsWith("pre-auth:") == true

        /**
         * A binding survives only when its ownerId equals a non-null owner. Otherwise the report
         * carries none.
         */
        internal fun conversationBindingForOwner(
            owner: String?,
            binding: FeedbackConversationBinding?,
        ): FeedbackConversationBinding? =
            binding?.takeIf { owner != null && it.ownerId == owner }

        /** The stage shown once the report is stored locally. */
        fun stageAfterLocalSave(owner: String?): SheetStage =
            if (shouldAutoSendAfterSignIn(owner)) SheetStage.Sent(null, null, "sign_in")
            else if (requiresExplicitSend(owner)) SheetStage.NotSent
            else SheetStage.Sent(null, null, "retry")

        /** True when [stage] is not sent, or is sent but waiting for sign-in. */
        fun waitsForSignIn(stage: SheetStage): Boolean =
            stage is SheetStage.NotSent || (stage as? SheetStage.Sent)?.waiting == "sign_in"

        /**
         * Only a draft still composing counts as closed unsent. Sending, Sent and Failed drafts
         * keep pending announcements.
         */
        fun closedUnsent(stage: SheetStage): Boolean =
            stage is SheetStage.Compose

        fun stageFor(outcome: ReportOutcome?, nowMs: Long): SheetStage? = if (outcome == null) null else when (outcome.state) {
            ReportOutcome.State.Filed -> SheetStage.Sent(outcome.issueNumber, outcome.issueUrl, null, reference = outcome.reference)
            ReportOutcome.State.Posted -> SheetStage.Sent(
                outcome.issueNumber, outcome.issueUrl,
                waiting = if (outcome.issueNumber == null) "filing" else null, reference = outcome.reference,
            )
            ReportOutcome.State.Waiting -> when {
                // A gave-up outcome is shown as a failure even though its state is Waiting.
                outcome.reason == "gave_up" -> SheetStage.Failed("gave_up", null, null)
                outcome.reason == "rate_limited" -> {
                    // Without a server hint, 600 seconds is assumed.
                    val wait = outcome.retryAfterS ?: 600
                    SheetStage.Sent(null, null, outcome.reason, wait, rateGoesOutAtMs(nowMs, wait))
                }
                else -> SheetStage.Sent(null, null, outcome.reason)
            }
            ReportOutcome.State.Rejected -> SheetStage.Failed(outcome.reason ?: "refused", outcome.message, outcome.retryAfterS)
            // null tells the caller to keep the draft's current stage.
            ReportOutcome.State.Sending -> null
        }

        /** The sheet's render model; the technical details show only while both panels are open. */
        fun sheetUi(draft: Draft, steps: List<String>, whatWeSend: String): FeedbackSheetUi {
            // Technical details need both panels open. Otherwise steps and text are blanked.
            val technical = draft.whatWeSendOpen && draft.technicalOpen
            return FeedbackSheetUi(
                draft.text, draft.thumbnail, draft.screenshotState, draft.includeActivity,
                if (technical) steps else emptyList(),
                if (technical) whatWeSend else "",
                draft.whatWeSendOpen, technical, draft.stage, draft.trigger,
            )
        }

        /** The reference that still needs its one announcement; marks it announced. */
        fun nextUnannouncedReference(
            outcomes: Map<String, ReportOutcome>, owner: String?, openId: String?,
            announced: MutableSet<String>,
        ): String? {
            owner ?: return null
            for ((id, outcome) in outcomes) {
                val reference = outcome.reference ?: continue
                if (outcome.owner != owner || id == openId || id in announced) continue
                announced += id
                return reference
            }
            return null
        }

        /** Marks every outcome with an issue number or reference as already announced. */
        fun silenceAnnouncements(
            outcomes: Map<String, ReportOutcome>, announcedNumbers: MutableSet<String>,
            announcedReferences: MutableSet<String>,
        ) {
            for ((id, outcome) in outcomes) {
                if (outcome.issueNumber != null) announcedNumbers += id
                if (outcome.reference != null) announcedReferences += id
            }
        }

        fun recoveredStage(stored: Boolean, owner: String?): SheetStage =
            if (stored) stageAfterLocalSave(owner) else SheetStage.Compose

        /**
         * Recover a draft left in Sending with no encoding, no storage in flight and no outcome:
         * it is shown as saved if the outbox holds it, else back in compose.
         */
        fun recoverDraft(draft: Draft, stored: () -> Boolean, hasOutcome: Boolean) {
            // Only a Sending draft with no encoding, no storage in flight and no outcome is
            // recovered. stored() is evaluated only then.
            if (draft.encoding || draft.persisting || draft.stage !is SheetStage.Sending || hasOutcome) return
            draft.stage = recoveredStage(stored(), draft.owner)
        }

        /**
         * A captured draft may open only if no other draft is open and the owner and generation
         * are unchanged since capture.
         */
        fun mayOpenCapturedDraft(
            ownerAtCapture: String,
            generationAtCapture: Long,
            ownerNow: String,
            generationNow: Long,
            anotherDraftOpen: Boolean,
        ): Boolean = !anotherDraftOpen && ownerAtCapture == ownerNow && generationAtCapture == generationNow

        /**
         * Fit the meta, encode the screenshot and build the queued report, then hand it to
         * [submit]. Returns the failed stage if preparation throws, else null.
         *
         * [encodeScreenshot] keeps the JPEG compression outside this function.
         */
        fun prepareAndSubmit(
            bare: QueuedReport, input: MetaInput, encodeScreenshot: (() -> ByteArray)?,
            submit: (QueuedReport, ByteArray?) -> Unit,
        ): SheetStage.Failed? {
            // The meta is fitted before the screenshot is encoded, and a throw from either gives
            // the same prepare_failed stage.
            val prepared = try {
                val meta = FeedbackMeta.fit(input)
                val shot = encodeScreenshot?.invoke()
                bare.copy(
                    metaHex = Hex.encode(CmfCodec.encode(meta)),
                    screenshotMime = shot?.let { "image/jpeg" },
                    screenshotBytes = shot?.size?.toLong(),
                    screenshotSha256 = shot?.let { Screenshot.sha256Hex(it) },
                ) to shot
            } catch (e: Exception) {
                return SheetStage.Failed(PREPARE_FAILED, e.javaClass.simpleName, null)
            } catch (e: OutOfMemoryError) {
                // An allocation failure becomes the same inline failure instead of a crash.
                return SheetStage.Failed(PREPARE_FAILED, "OutOfMemoryError", null)
            }
            // submit runs outside the try, so its exceptions propagate instead of being reported
            // as a preparation failure.
            submit(prepared.first, prepared.second)
            return null
        }

        /** Build the meta input for a sheet opened right now. */
        fun snapshot(
            context: Context, model: FlowModel, route: String?, language: String, rtl: Boolean,
            reportId: String, trigger: String, secure: Boolean,
        ): MetaInput {
            val now = System.currentTimeMillis()
            val active = model.backend.contexts.active.value
            val identity = model.backend.session.state.value
            val surface = model.activeHouseholdRole()
            // Prefer the active household role over the context's own role.
            val role = if (active == null) null else surface?.name?.lowercase() ?: active.role
            return MetaInput(
                clientReportId = reportId, trigger = trigger, includeActivity = true,
                screenshot = if (secure) "withheld_secure" else "attached",
                nowMs = now, muscat = FeedbackDeviceInfo.muscat(now), utc = FeedbackDeviceInfo.utc(now),
                uptimeS = FeedbackDeviceInfo.uptimeS(),
                screen = route,
                screenIds = linkedMapOf(
                    "job_id" to model.jobId,
                    "thread_id" to model.threadId,
                    "offer_id" to model.chosenOfferId,
                    "household_id" to active?.householdId,
                    "merchant_id" to active?.merchantId,
                    "job_spec_id" to model.specId,
                    "invite_round_id" to model.roundId,
                    "invitation_id" to model.invitationId,
                    "payment_intent_id" to model.intentId,
                    "awarded_job_id" to model.awardedJobId,
                    "job_ref" to model.jobRef,
                ).mapNotNull { (k, v) -> v?.let { k to it } }.toMap(),
                context = active?.kind, role = role,
                surface = surfaceOf(active, surface).name.lowercase(), signedIn = identity.signedIn,
                trail = FeedbackTrail.entries(), network = FeedbackNet.calls(),
                lastError = FeedbackTrail.lastError(), remoteFailed = FeedbackTrail.remoteFailed(),
                build = FeedbackDeviceInfo.build(), device = FeedbackDeviceInfo.device(context),
                settings = FeedbackDeviceInfo.settings(context, language, rtl),
                connectivity = FeedbackDeviceInfo.connectivity(context),
            )
        }
    }
}
