package om.tikram.app.flow

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException

import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.CompletionIn
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.UserContext
import om.tikram.app.data.repo.newId
import om.tikram.app.feature.pay.PayMethod
import om.tikram.app.media.Attachment

/** The household role of the active customer context; `null` for any other context. */
internal fun FlowModel.activeHouseholdRole(): HouseholdRole? {
    // Only a customer context can carry a household role.
    if (backend.contexts.active.value?.kind != "customer") return null
    return HouseholdRole.of(currentSavedHomesAuthority()?.role)
}

/** Clear shared UI state at a context boundary. */
internal fun FlowModel.clearFlowState() {
    clearOnboardingSubmissionFailures()
    cancelResume()
    invalidateTranscriptBinding()
    clearListingDeclaration()
    notice = null
    clearAskRequestIntent()
    forgetThread()
    specId = null; specVersion = 0; turnPending = false
    typed = null; describeDraft = ""; openingTextBeforePhoto = false
    pickedPath = null; photoMediaId = null; photoSentAt = null; photoSeen = false; photoIsVideo = false
    photoLocalUri = null; photoRemoteUrl = null; photoCaption = null
    safetyAcked.clear(); questions.clear(); answers.clear()
    pickerSafetyText = null; pickerSafetyClass = null; localSafetyHold = false; clearPendingSafetyHold()
    clearGasValveGate()
    composerOpen = false; attachChooserOpen = false; composerSheetPinned = false; composerAttachment = null
    equipmentPhotoOpen = false; equipmentPhotoFor = null
    // A fresh start never inherits the previous ask's photos.
    composerExtraAttachments = emptyList()
    retainedChangeOrderMedia = null
    roundId = null; roundStartedAt = 0
    chosenOfferId = null
    payTarget = null; paying = false
    clearCardFlowState()
    // Relinquish the selected payment method on every tear-down too.
    selectedPaymentMethodId = null; payMethod = PayMethod.Card; declined = null; staleMethodIds = emptySet()
    noteJobRef(null); notHimJobId = null
    jobId = null; intentId = null
    lastJobRank = -1; verifiedJobId = null
    followed = null; confirming = false; rateSending = false; awaitingRelease = false; clearConcern()
    cardLast4 = null
    invitationId = null
    proSending = false; proDraftFor = null; proPrice = ""; proMessage = ""; proTime = ""; proDay = 0; proGuaranteeDays = null
    clearOfferNoteDraftsForContextChange()
    awardedJobId = null
    licenceReturnToOffer = false; licenceRequiredTrades = emptySet()
    askProblemPath = null; askTrade = null; askGroup = null
    assigning = false; techSelected = true
    // One home ≠ the next: the glance snapshot from the home we leave behind,
    // and the setup-home look draft with its style cell, must not carry over.
    householdStyle = null; styleSaving = false; resetSetupStyle()
    // Entity-bound cache and mutation flags cannot cross contexts.
    styleReadOnly = false; styleLoadFailed = false; clearHomeHistory(); clearPlaces()
    roles.clearFlow()
}

internal fun FlowModel.switchContext(chosen: UserContext, open: (String) -> Unit) {
    // Read before switchTo; afterwards the active key would already be the chosen one.
    val prev = backend.contexts.active.value?.key
    backend.contexts.switchTo(chosen)
    switcherOpen = false
    // Cleared after switchTo, so nothing from the old context survives into the new one.
    clearFlowState()
    // Household access is only reset when the context actually changes.
    if (prev != chosen.key) {
        roles.households = emptyList()
        // Households were just emptied, so the pending role is derived from empty lists.
        roles.access = pendingHouseholdAccess(householdRoleOf(chosen, emptyList(), emptyList()))
        roles.accessKey = null
        rolesAccessAuthority = null
    }
    // Re-own the live channels under the new active context.
    LiveUpdatesHooks.contextChanged(chosen)
    // The route reads roles.households after any reset, so a new context routes without the old
    // households.
    open(homeRouteFor(chosen, householdRoleOf(chosen, roles.households, emptyList())))
}

/** Adding a role isn't available yet: close the switcher and say so. */
internal fun FlowModel.addRoleSoon() { switcherOpen = false; notice = Notice(R.string.rn_add_pro_later) }

/** Assume the demo personas when dev personas are enabled; otherwise fall back to [addRoleSoon]. */
internal fun FlowModel.assumeDemoPersonas() {
    // Without dev personas nothing is sent; the user only sees the add-role notice.
    if (!devPersonas) { addRoleSoon(); return }
    launchAction {
        backend.contexts.assumePersona("all")
        notice = Notice(R.string.rn_personas_added)
    }
}

/** Sign out and return to the language step of onboarding. */
internal fun FlowModel.signOut(open: (String) -> Unit) = signOut(open, "ob-02-language")

/** Sign out the session that was current when asked, then open [destination]. */
internal fun FlowModel.signOut(open: (String) -> Unit, destination: String) {
    // Captured before launching, so a session signed in meanwhile is not the one signed out.
    val expectedSession = backend.session.state.value
    launchAction {
        // Only the session seen at the tap is signed out; a newer one is left alone.
        backend.session.signOutIfCurrent(
            expectedSession.verifiedUserId, expectedSession.authGeneration,
        ) {
            // Called with false before the local state is cleared and with true once it is done.
            careSignedOut?.invoke(false)
            LiveUpdatesHooks.signedOut()
            voice?.signedOut(
                expectedSession.verifiedUserId, expectedSession.authGeneration)
            expectedSession.verifiedUserId?.let { profilePhoto?.clear(it) }
            clearOwnProfilePhoto()
            // clearAll rather than clearFlow: sign-out drops role state that a context switch
            // keeps.
            switcherOpen = false; clearAccountOnboardingState(); clearFlowState(); roles.clearAll()
            // Wipe the signed-in persona and the persisted session with it.
            session.signOut()
            careSignedOut?.invoke(true)
            open(destination)
        }
    }
}

/** Only a role that may pay goes on; anyone else gets a notice. */
internal fun FlowModel.mayPay(): Boolean =
    if (currentHouseholdAccess().canPay) true
    else { notice = Notice(R.string.rn_pay_owner_only); false }

/** Only a role that may approve goes on; anyone else gets a notice. */
internal fun FlowModel.mayApprove(): Boolean =
    if (currentHouseholdAccess().canApprove) true
    else { notice = Notice(R.string.rn_approve_owner_only); false }

/** Decline is destructive (closes the request); arm the inline confirm and send nothing. */
internal fun FlowModel.askDeclineRequest(jobId: String, confirmation: DeclineConfirmation) {
    // While an approval or decline is in flight, no new decline confirm is armed.
    if (roles.approvalJobId != null) return
    if (!mayApprove()) return
    confirmation.ask(jobId)
}

/** Cancel the inline confirm. */
internal fun FlowModel.keepRequest(confirmation: DeclineConfirmation) = confirmation.clear()

/** Decline final: the one send, for the confirmed request. */
internal fun FlowModel.confirmDeclineRequest(
    jobId: String,
    confirmation: DeclineConfirmation,
    go: (String) -> Unit,
) {
    // Proceeds only when take accepts this jobId; otherwise nothing is sent.
    if (!confirmation.take(jobId)) return
    decideRequestApproval(jobId, approve = false, go = go)
}

/**
 * Approve or decline a request in one action. Approval opens the job; a decline
 * arrives here only after the inline confirm held by [confirmation].
 */
internal fun FlowModel.decideRequestApproval(
    jobId: String,
    approve: Boolean,
    go: (String) -> Unit,
    confirmation: DeclineConfirmation? = null,
) {
    if (roles.approvalJobId != null) return
    if (!mayApprove()) return
    // A constructive approval answers the confirm already on screen — clear it
    // at source so it cannot strand while the job transitions.
    if (approve && confirmation != null && confirmation.jobId == jobId) confirmation.clear()
    // Busy is owned here, not by the call site: a double-tap cannot send twice.
    roles.approvalJobId = jobId
    // On failure the busy marker is freed and state refreshed, so the request can be tried again.
    launchAction(onFail = { roles.approvalJobId = null; retry() }) {
        val j = backend.jobs.decideApproval(jobId, approve)
        // Freed before openJob, so navigating away cannot leave approvals blocked.
        roles.approvalJobId = null
        retry()
        if (approve) openJob(j, go)
    }
}

/**
 * Staff confirms that the technician at the door is the one booked for [jobId].
 * A 409 means the arrival can't be confirmed yet.
 */
internal fun FlowModel.staffItsHim(jobId: String) {
    if (roles.staffBusy) return
    roles.staffBusy = true
    launchAction(onFail = { roles.staffBusy = false }) {
        val v = try { backend.jobs.verifyArrival(jobId, true) }
            catch (e: TikramApiException) {
                // Any status other than 409 goes to onFail, which frees staffBusy; a 409 frees it
                // here and shows a notice.
                if (e.status != 409) {
                    throw e
                }
                roles.staffBusy = false
                notice = Notice(R.string.rn_staff_not_yet)
                return@launchAction
            }
        // Guards against adding the same job twice when arrival is confirmed again.
        if (jobId !in roles.verifiedJobs) roles.verifiedJobs += jobId
        roles.staffBusy = false
        notice = Notice(R.string.mf_toast_saved)
    }
}

/** The merchant id of the active pro context, or `null` when the active context is not a pro. */
internal fun FlowModel.activeMerchantId(): String? =
    backend.contexts.active.value
        ?.let { if (it.kind == "pro") it.merchantId else null }

/** Open one technician job on the Won tab and remember it for the active merchant. */
internal fun FlowModel.openTechnicianJob(jobId: String) {
    // The Won tab is selected so the opened job is on the visible list.
    roles.techJobId = jobId
    roles.leadsTab = LeadTab.Won
    roles.rememberJob(activeMerchantId(), jobId)
}

/** Finish a diagnosis-only visit with [outcome]. */
internal fun FlowModel.techFinishDiagnosisVisit(
    card: JobCard,
    outcome: String,
    clientEventId: String,
) {
    if (roles.techBusy) return
    roles.techBusy = true
    launchAction(onFail = { roles.techBusy = false }) {
        backend.pro.finishDiagnosisVisit(card.jobId, outcome, clientEventId)
        roles.techBusy = false
        // Reconcile from the server; the resulting stage owns the next surface.
        retry()
        notice = Notice(R.string.mf_toast_sent)
    }
}

/**
 * Advance one work step on the technician slice: en route, arrived, start,
 * then the completion. A finished job does nothing, and the work step waits
 * while a change order is pending.
 */
internal fun FlowModel.techAdvance(card: JobCard) {
    if (roles.techBusy) return
    val step = techStep(card.status)
    // Exhaustive over the refusal; a new TechRefusal value will not compile until it is handled
    // here.
    when (techRefusal(step)) {
        TechRefusal.AlreadyDone -> return
        null -> Unit
    }
    // Only the Work step, which submits the completion, waits on a pending change order.
    if (step == TechStep.Work && techWaitingOnChangeOrder(card.status)) {
        notice = Notice(R.string.rt_co_waiting_noname)
        return
    }
    roles.techBusy = true
    launchAction(onFail = { roles.techBusy = false }) {
        techStepCall(card, step)
        roles.techBusy = false
        notice = Notice(R.string.mf_toast_sent)
    }
}

/** Send the server event (or completion) for one forward step. */
private suspend fun FlowModel.techStepCall(card: JobCard, step: TechStep) {
    when (step) {
        TechStep.OnMyWay -> {
            val sent = backend.pro.postEvent(card.jobId, "en_route")
            // Start sharing the distance once the move was not rejected.
            if (sent.outcome != "rejected") {
                distanceSharing.ensure(card.jobId, (backend.contexts.active.value)?.key)
            }
        }
        // Arrival stops distance sharing.
        TechStep.Arrived -> { backend.pro.postEvent(card.jobId, "arrived"); distanceSharing.stop(card.jobId) }
        TechStep.Start -> backend.pro.postEvent(card.jobId, "started")
        TechStep.Work -> {
            // The completion report, then the site is left; a failed
            // left-site event does not fail the step.
            backend.pro.submitCompletion(card.jobId, minimalCompletion(card))
            try { backend.pro.postEvent(card.jobId, "left_site") }
            catch (ce: CancellationException) { throw ce } catch (_: Exception) { /* advisory */ }
        }
        TechStep.Done -> Unit
    }
}

/** Single-photo form of [sendChangeOrder]. */
internal fun FlowModel.sendChangeOrder(
    jobId: String,
    clientCoId: String,
    title: String,
    note: String,
    codes: List<String>,
    photo: Attachment,
    onSent: () -> Unit,
) = sendChangeOrder(
    jobId, clientCoId, title, note, codes, listOf(photo), onSent,
)

/**
 * Send a change order with its photos. Media retained from an earlier attempt
 * is reused only for the very same order under the same identity.
 */
internal fun FlowModel.sendChangeOrder(
    jobId: String,
    clientCoId: String,
    title: String,
    note: String,
    codes: List<String>,
    attachments: List<Attachment>,
    onSent: () -> Unit,
) {
    if (roles.techBusy) return
    // `all` is vacuously true on an empty list, so at least one photo is
    // required as well as no empty one.
    val hasPhoto = attachments.isNotEmpty() && attachments.all { it.bytes.isNotEmpty() }
    if (!changeOrderCanSend(title, codes, hasPhoto)) {
        notice = Notice(R.string.rt_co_need)
        return
    }
    val expectedSession = backend.session.state.value
    val expectedGeneration = expectedSession.authGeneration
    val expectedVerifiedUserId = expectedSession.verifiedUserId.orEmpty()
    val expectedContextKey = backend.contexts.active.value?.ref?.key
    // One string carries user, auth generation and context: user "u1", generation 3 and context
    // "c9" give "u1|3|c9". A null user or context becomes an empty segment, as in "|3|".
    val expectedAuthorityKey = "$expectedVerifiedUserId|$expectedGeneration|${expectedContextKey.orEmpty()}"
    // A snapshot taken at the tap, so later changes to the caller's list alter neither the match
    // nor the upload.
    val photos = attachments.toList()
    // Retained media that doesn't match this exact order and identity is dropped.
    val retainedBeforeCall = retainedChangeOrderMedia
        ?.takeIf { it.matches(jobId, clientCoId, expectedAuthorityKey, title, note, codes, photos) }
    // Retained media that fails the match is dropped, so it can never be sent later with a
    // different order or identity.
    if (retainedChangeOrderMedia != null && retainedBeforeCall == null) {
        retainedChangeOrderMedia = null
    }
    roles.techBusy = true
    // Still the same signed-in user, auth generation and active context as at the start.
    fun current(): Boolean {
        val now = backend.session.state.value
        return now.signedIn &&
            now.verifiedUserId == expectedSession.verifiedUserId &&
            now.authGeneration == expectedGeneration &&
            expectedAuthorityKey ==
            "${now.verifiedUserId.orEmpty()}|${now.authGeneration}|${backend.contexts.active.value?.ref?.key.orEmpty()}"
    }
    // The busy flag is released on failure only while the same identity is still current.
    launchAction(onFail = { if (current()) roles.techBusy = false }) {
        try {
            backend.ask.withAuthGeneration(expectedGeneration) {
                // Matched retained media replaces the fresh photos' uploads; the photos
                // snapshotted at the tap are sent otherwise. The upload may finish after a
                // sign-out or context switch; only then are the retained media, busy flag and
                // callback left untouched.
                sendChangeOrderBody(
                    retainedBeforeCall, photos, this@sendChangeOrder, jobId, clientCoId, expectedAuthorityKey,
                    title, note, codes, onSent, expectedSession, expectedGeneration,
                )
            }
        } catch (e: TimeoutCancellationException) {
            // A failure that outlived its session or context is dropped quietly.
            if (current()) throw e
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            if (current()) throw e
        }
    }
}

/** Send the visit's before and after photos. */
internal fun FlowModel.sendVisitPhotos(
    jobId: String, before: Attachment, after: Attachment, onDone: () -> Unit,
) {
    if (roles.techBusy) return
    if (!visitPhotosReady(before.bytes.isNotEmpty(), after.bytes.isNotEmpty())) {
        notice = Notice(R.string.rt_photos_need); return
    }
    // Busy is set before the identity snapshot and is freed only while that identity still holds.
    roles.techBusy = true
    val expectedSession = backend.session.state.value
    val expectedGeneration = expectedSession.authGeneration
    val expectedContextKey = backend.contexts.active.value?.ref?.key
    // Still the same signed-in user, auth generation and active context as at the start.
    fun current(): Boolean {
        val now = backend.session.state.value
        return now.signedIn &&
            now.verifiedUserId == expectedSession.verifiedUserId &&
            now.authGeneration == expectedGeneration &&
            backend.contexts.active.value?.ref?.key == expectedContextKey
    }
    launchAction(onFail = { if (current()) roles.techBusy = false }) {
        try {
            backend.ask.withAuthGeneration(expectedGeneration) {
                sendVisitPhotosBody(
                    this@sendVisitPhotos, jobId, before, after, onDone,
                    expectedSession, expectedGeneration, expectedContextKey.orEmpty(),
                )
            }
        } catch (e: TimeoutCancellationException) {
            // A failure that outlived its session or context is dropped quietly.
            if (current()) throw e
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            if (current()) throw e
        }
    }
}

/** A fresh client id for a change order. */
internal fun newChangeOrderId(): String = newId()

/**
 * A minimal completion report: a blocked condensate drain when the job mentions
 * a drain, otherwise fixed as described, with every checklist item ticked.
 */
internal fun minimalCompletion(card: JobCard): CompletionIn {
    // Title and checklist are joined with no separator and matched case-insensitively: title "Unit
    // leak" with checklist ["Clear drain"] gives code HVAC.CONDENSATE.DRAIN_BLOCKED.
    val line = "${card.title.orEmpty()}${card.checklist.joinToString()}"
    val code = if (line.contains("drain", true)) {
        "HVAC.CONDENSATE.DRAIN_BLOCKED"
    } else {
        "GENERAL.FIXED_AS_DESCRIBED"
    }
    // Every checklist item is reported as done.
    return CompletionIn(code, card.checklist.map { it to true }, true)
}
