/*
 * Drives the pro, technician, staff and ops roles of FlowModel against an in-memory backend,
 * partly by calling the model and partly by composing single routes. Sign-in happens on the
 * backend before the model acts, and switchTo loads the demo personas before selecting a context,
 * the order the switcher uses. Every route handed to a navigation lambda is appended to opened, so
 * a test checks where a screen navigated by comparing that list. Asynchronous work is settled with
 * idle() or with waitUntil on the composed tree or on the backend's state.
 */
package om.tikram.app.flow

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.model.OpsCaseContact
import om.tikram.app.data.model.RejectInvitationIn
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import om.tikram.app.media.Attachment
import om.tikram.app.navigation.RoleNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pro, technician, staff and ops roles as the app reaches them on the fake backend. */
@RunWith(RobolectricTestRunner::class)
class ProRolesTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = FakeTikramBackend()
    private val model = FlowModel(context, MemorySessionStore(), backend)
    /**
     * Each route passed to a recording lambda, in the order it was passed.
     */
    private val opened = mutableListOf<String>()
    /**
     * Two of the lambdas append the route they get to opened; one returns "en" and the rest do
     * nothing.
     */
    private val nav = RoleNav({ opened += it }, {}, { opened += it }, {}, { "en" }, {})

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Verifies the OTP on the backend directly, bypassing the model's OTP step; the default is the
     * customer fixture signing in to the customer app.
     */
    private fun signIn(phone: String = FakeFixtures.SALIM_PHONE, app: String = "customer") {
        runBlocking { backend.session.verifyOtp(phone, FakeFixtures.OTP_CODE, app) }
    }

    /** The switcher's demo personas, then the chosen context, as the switcher sheet does. */
    private fun switchTo(contextKey: String) {
        // The personas must load before selectContext, which reports the chosen context's first
        // route into opened.
        model.assumeDemoPersonas()
        idle()
        model.selectContext(contextKey) { opened += it }
        idle()
    }

    @Test
    fun aCustomerAddsAProBusinessAndIsOfferedItsContext() {
        signIn()
        model.addProTradeName = "Al Noor Maintenance"
        model.addProKind = "company"
        model.addProCr = "1234567"

        // The first submit adds a pro context owned by the signed-in user and leaves the model
        // waiting.
        model.submitAddPro {}
        idle()

        assertTrue(model.addProWaiting)
        val added = backend.contexts.contexts.value.single { it.kind == "pro" }
        assertEquals("Al Noor Maintenance" to "owner", added.displayName to added.role)
        // A second submit while waiting adds no second pro context.
        model.submitAddPro {}
        idle()
        assertEquals(1, backend.contexts.contexts.value.count { it.kind == "pro" })
    }

    @Test
    fun addProFlagsAMissingNameOrKindAndSendsNothing() {
        signIn()
        model.addProKind = "company"
        // A missing name is flagged at once, before idle(), and nothing is sent.
        model.submitAddPro {}
        assertEquals(AddProNotice.Name, model.addProNotice)
        model.addProTradeName = "Al Noor"
        // With a name but no kind, the notice becomes Kind, and no pro context reaches the
        // backend.
        model.addProKind = null
        model.submitAddPro {}
        idle()
        assertEquals(AddProNotice.Kind, model.addProNotice)
        assertFalse(backend.contexts.contexts.value.any { it.kind == "pro" })
    }

    @Test
    fun theAddProFormDrawsItsLeadLineInTheSerifFace() {
        signIn()
        compose.setContent { TikramTheme(dark = false) { AddProRoute(model, nav) } }

        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the text's layout, whose input style carries the
        // font family actually used.
        compose.onNodeWithText(context.getString(R.string.ap_sub))
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(FontFamily.Serif, layouts.single().layoutInput.style.fontFamily)
    }

    @Test
    fun theOpsSupervisorReviewsConcernsAndAsksForTheCustomersNumber() {
        signIn()
        switchTo(FakeFixtures.noorContext.key)
        // Selecting this context opens the ops root.
        assertEquals(listOf("rn-ops"), opened)

        compose.setContent { TikramTheme(dark = false) { OpsRoute(model, nav) } }
        compose.onNodeWithText("Safety event: gas_smell").assertExists()
        compose.onNodeWithText("Concerns").performClick()
        // The number is fetched after the tap, so the test waits for the customer's phone to
        // appear as text.
        compose.onNodeWithText("Show number").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText(FakeFixtures.SALIM_PHONE, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun opsTabsFollowTheRoleAndAClosedCaseIsToldApartFromOtherRefusals() {
        // opsTabsFor gives finance only the Frozen tab and a customer none.
        assertEquals(listOf(OpsTab.Frozen), opsTabsFor("finance"))
        assertEquals(emptyList<OpsTab>(), opsTabsFor("customer"))
        // Of two 409 refusals only case_closed counts as Closed; another code with the same status
        // is Failed, and a contact whose number is blank is NoNumber.
        assertEquals(OpsContactOutcome.Closed, opsContactOutcome(TikramApiException("case_closed", 409, "")))
        assertEquals(OpsContactOutcome.Failed, opsContactOutcome(TikramApiException("conflict", 409, "")))
        assertEquals(OpsContactOutcome.NoNumber, opsContactOutcome(OpsCaseContact("concern", "c", " ", "")))
    }

    @Test
    fun thePartnerSeesTheInvitationOnTheLeadsBoardAndOpensIt() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")

        compose.setContent { TikramTheme(dark = false) { ProLeadsRoute(model, nav) } }
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("Water from the majlis ceiling", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Water from the majlis ceiling", substring = true).performScrollTo().performClick()

        // Opening a lead records pr-invite and remembers the invitation on the model for the
        // invite route.
        assertEquals(listOf("pr-invite"), opened)
        assertEquals(FakeFixtures.INVITATION_ID, model.invitationId)
    }

    @Test
    fun theInvitationWaitsForThePartnerWhoStartsAnOffer() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")
        model.invitationId = FakeFixtures.INVITATION_ID

        // Both lambdas record, so the assertion shows which one the button used.
        compose.setContent { TikramTheme(dark = false) { ProInviteRoute(model, { opened += it }, { opened += it }) } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Make an offer").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Water from the majlis ceiling", substring = true).assertExists()
        compose.onNodeWithText("Make an offer").performClick()

        assertEquals(listOf("pr-accept"), opened)
        // Make an offer opens the accept route and starts a draft for this invitation.
        assertEquals(FakeFixtures.INVITATION_ID, model.proDraftFor)
    }

    @Test
    fun decliningAnInvitationDropsItsOfferDraftAndAnswersTheLead() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")
        model.beginOffer(FakeFixtures.INVITATION_ID)
        model.proPrice = "25"
        var declined = false

        // A draft with a price exists before the decline, so the test can show the decline removes
        // it.
        model.rejectInvitation(backend.leadState.value, RejectInvitationIn(RejectInvitationIn.TOO_FAR)) { declined = true }
        idle()

        assertTrue(declined)
        // The decline clears both the price and the draft, and the backend records the reason.
        assertEquals("" to null, model.proPrice to model.proDraftFor)
        assertEquals(RejectInvitationIn.TOO_FAR, backend.leadState.value.rejectReason)
        // Once the decline completes, the invitation no longer counts as being rejected.
        assertFalse(model.isRejectingInvitation(FakeFixtures.INVITATION_ID))
    }

    @Test
    fun theTechnicianSwitchedToFindsTheAwardedJobOnToday() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")
        switchTo(FakeFixtures.sureshContext.key)
        assertEquals(listOf("rn-tech-today"), opened)
        // The award is set after the switch and before the today screen is composed, which then
        // must show the job.
        backend.awarded = true

        compose.setContent { TikramTheme(dark = false) { TechTodayRoute(model, nav) } }
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("Clear the concealed AC drain").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun theOwnerOfANewBusinessConfirmsItsHours() {
        signIn()
        model.addProTradeName = "Al Noor"
        model.addProKind = "omani_independent"
        model.submitAddPro {}
        idle()
        // Selecting the new pro context makes the signed-in user its owner for the hours screen.
        model.selectContext(backend.contexts.contexts.value.single { it.kind == "pro" }.key) { opened += it }
        idle()

        compose.setContent { TikramTheme(dark = false) { BusinessHoursRoute(model) {} } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Save hours").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Check these hours and save to confirm them.").assertExists()
        compose.onNodeWithText("Save hours").performClick()
        // The wait ends only when the backend itself reports the hours as confirmed.
        compose.waitUntil(5_000) { runBlocking { backend.pro.merchantHours().confirmed } }
    }

    @Test
    fun theMoneyTabShowsTheAwardedJobsHeldPayoutAndItsFee() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")
        model.awardedJobId = FakeFixtures.JOB_ID

        compose.setContent { TikramTheme(dark = false) { ProPayoutRoute(model) { opened += it } } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Payment held").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("21.320", substring = true).assertExists()
        compose.onNodeWithText("Service fee (18%)").assertExists()
        // The Leads link navigates through the route's lambda, recorded in opened.
        compose.onNodeWithText("Leads").performClick()

        assertEquals(listOf("rn-pro-leads"), opened)
    }

    @Test
    fun thePartnerSendsAnOfferThatTheCustomerSeesInTheRound() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")
        model.beginOffer(FakeFixtures.INVITATION_ID)

        compose.setContent { TikramTheme(dark = false) { ProAcceptRoute(model, { opened += "back" }, { opened += it }, { opened += it }) } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Send offer").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Note to the customer").performScrollTo()
        // The note is set on the model with surrounding spaces; the round below must hold it
        // trimmed.
        model.updateOfferNote(FakeFixtures.INVITATION_ID, "  Bringing a condensate pump  ")
        compose.onNodeWithText("Send offer").performClick()
        // Sending closes the screen and then opens the leads board, in that order.
        compose.waitUntil(5_000) { opened == listOf("back", "rn-pro-leads") }

        assertEquals(LeadTab.Sent, model.roles.leadsTab)
        // The offer returned by the server is kept with a flag for whether it differs from what
        // was sent; here it does not.
        val (sent, differs) = model.returnedActiveOffer(FakeFixtures.INVITATION_ID)!!
        assertFalse(differs)
        // Takes the round's first Ready emission, skipping any loading states.
        val round = runBlocking { backend.matching.inviteRound(FakeFixtures.ROUND_ID).first { it is Remote.Ready } as Remote.Ready }
        assertEquals("Bringing a condensate pump", round.value.offers.single { it.id == sent.id }.notes)
    }

    @Test
    fun anOfferOnADeclinedInvitationIsRefusedAsClosedAndLeavesNoDraftBehind() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")
        val lead = backend.leadState.value
        model.beginOffer(lead.invitationId)
        // The invitation is declined before the offer is sent, so the send meets a closed request.
        model.rejectInvitation(lead, RejectInvitationIn(RejectInvitationIn.TOO_FAR)) {}
        idle()
        var sent = false

        // The send carries the active context key and auth generation at the time of the call,
        // with a still-current check that always answers true.
        model.sendOffer(
            lead, FakeFixtures.proMe.technicians.first().id, lead.windows.first(), 24, "", null,
            backend.contexts.active.value!!.key, backend.session.state.value.authGeneration, { true }, emptyList(),
        ) { sent = true }
        idle()

        assertFalse(sent || model.proSending)
        assertEquals(Notice(R.string.pro_request_closed), model.notice)
        // The refusal leaves no pending attempt and no returned offer behind.
        assertTrue(model.offerAttempts.isEmpty() && model.returnedActiveOffers.isEmpty())
        // Clearing the outcome with a different invitation id still clears the notice.
        model.clearOutcome("another-invitation")
        assertEquals(null, model.notice)
    }

    @Test
    fun theAwardedJobOpensForThePartnerWhoseNoteReachesTheCustomer() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")
        // Paying for the first offer through the backend creates the awarded job the route opens.
        runBlocking { backend.matching.acceptAndPay(FakeFixtures.offers.first().id, "pm-new", null, "award-1") }
        model.awardedJobId = FakeFixtures.JOB_ID

        compose.setContent { TikramTheme(dark = false) { ProAwardedRoute(model) { opened += it } } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("You won this job").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("At the gate in ten minutes")
        compose.onNodeWithText("Send").performScrollTo().performClick()

        // The wait ends only when the backend's notes for the job contain the sent text.
        compose.waitUntil(5_000) { runBlocking { backend.jobs.notes(FakeFixtures.JOB_ID) }.any { it.text == "At the gate in ten minutes" } }
    }

    @Test
    fun aNoteToACustomerReadingAnotherLanguageAsksToTranslateOnceAndNotNowSendsIt() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")
        var sent = 0
        var result: Boolean? = null

        // guardProTranslate suspends while the translate prompt is open, so it runs in the model's
        // scope and is answered by a later call.
        model.scope.launch { result = model.guardProTranslate(ProOutgoing.Note, "ar") { sent++ } }
        idle()
        assertTrue(model.proTranslateOpen)
        model.notNowProTranslate()
        idle()
        // After Not now, a Reply to the same language sends without asking again; the first guard
        // returned true and each guard sent once.
        model.scope.launch { model.guardProTranslate(ProOutgoing.Reply, "ar") { sent++ } }
        idle()

        assertEquals(true to 2, result to sent)
        assertFalse(model.proTranslateOpen)
        // Clearing the deferral makes the next guard ask again.
        model.proTranslateDeferred = false
        model.scope.launch { result = model.guardProTranslate(ProOutgoing.Note, "ar") { sent++ } }
        idle()
        model.dismissProTranslate()
        idle()
        // Dismissing makes the guard return false and send nothing; the count stays at 2.
        assertEquals(false to 2, result to sent)
    }

    @Test
    fun theTechnicianSetsOffFromTheJobCardWithoutSharingTheirDistance() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")
        switchTo(FakeFixtures.sureshContext.key)
        backend.awarded = true
        // The job is opened on the model before the route is composed, so the route loads it.
        model.openTechnicianJob(FakeFixtures.JOB_ID)

        compose.setContent { TikramTheme(dark = false) { TechJobRoute(model, nav) } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("I'm on my way").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("I'm on my way").performClick()
        compose.onNodeWithText("Not now").performClick()

        // Declining to share distance still moves the job to en_route, and the question counts as
        // asked for this job.
        compose.waitUntil(5_000) { backend.jobState.value.status == "en_route" }
        assertTrue(model.distanceSharing.wasAsked(FakeFixtures.JOB_ID))
    }

    @Test
    fun aChangeOrderGoesWithItsPhotosAndAnIncompleteOneIsRefused() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")
        switchTo(FakeFixtures.sureshContext.key)
        backend.setJob(status = "arrived", tracking = "arrived")
        val photo = Attachment(byteArrayOf(1, 2, 3), "image/jpeg", "image")
        var sent = false

        // This call has no photos and is refused at once with rt_co_need; no callback runs and
        // nothing is sent.
        model.sendChangeOrder(FakeFixtures.JOB_ID, "co-1", "Pump failed", "", listOf("PB.PUMP"), emptyList()) { sent = true }
        assertEquals(Notice(R.string.rt_co_need), model.notice)
        model.sendChangeOrder(FakeFixtures.JOB_ID, "co-1", "Pump failed", " ", listOf("PB.PUMP"), listOf(photo, photo)) { sent = true }
        idle()

        assertTrue(sent)
        val raised = backend.raisedChangeOrders.single()
        // Each attachment is uploaded on its own, so the same photo twice yields two evidence ids
        // in order.
        assertEquals(listOf("evidence-1", "evidence-2"), raised.evidenceMediaIds)
        // The finding text of only a space is sent as null, while the title is kept.
        assertEquals("Pump failed" to null, raised.findingTitle to raised.findingText)
        assertEquals("change_order_pending", backend.jobState.value.status)
        // After the server takes the change order, the model keeps no media for a retry.
        assertEquals(null, model.retainedChangeOrderMedia)
    }

    @Test
    fun aChangeOrderTheServerTakesAtOnceCountsAsSent() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")
        switchTo(FakeFixtures.sureshContext.key)
        backend.setJob(status = "arrived", tracking = "arrived")
        val photo = Attachment(byteArrayOf(1, 2, 3), "image/jpeg", "image")

        val sent = runBlocking {
            // The suspend helper returns true when the server takes the change order in the same
            // call.
            requestChangeOrder(model, backend.f.jobCard("arrived"), listOf("PB.PUMP"), "co-1", "", "Pump failed", null, "", listOf(photo))
        }

        assertTrue(sent)
        assertEquals("change_order_pending", backend.jobState.value.status)
    }

    @Test
    fun theDispatcherNotesWhyTheyDeclinedAndTheNoteIsKept() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")

        compose.setContent { TikramTheme(dark = false) { ProKnowledgeRoute(model) {} } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Add a note").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Add a note").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Seeb is past our van's range")
        compose.onNodeWithText("Save note").performScrollTo().performClick()

        // The wait ends only when the backend's knowledge notes include the saved text; the screen
        // must then show it too.
        compose.waitUntil(5_000) { runBlocking { backend.pro.proKnowledge() }.notes.any { it.text == "Seeb is past our van's range" } }
        compose.onNodeWithText("Seeb is past our van's range").assertExists()
    }

    @Test
    fun aVisitFeeIsCheckedOnlyOnceItIsAFinishedNumber() {
        signIn(FakeFixtures.JOSEPH_PHONE, "partner")
        model.beginOffer(FakeFixtures.INVITATION_ID)
        model.proDiagnosisRule = "credited"

        compose.setContent { TikramTheme(dark = false) { ProAcceptRoute(model, {}, {}, {}) } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Send offer").fetchSemanticsNodes().isNotEmpty() }
        // An unfinished number shows no price error, but the send button stays disabled.
        model.proPrice = "12."
        compose.onNodeWithText("Enter a valid price.").assertDoesNotExist()
        compose.onNodeWithText("Send offer").assertIsNotEnabled()
        model.proPrice = "10001"
        // A large price warns rather than errors, and sending stays disabled.
        compose.onNodeWithText("That price is much higher than usual for this job.").performScrollTo().assertExists()
        compose.onNodeWithText("Send offer").assertIsNotEnabled()
        model.proPrice = "12"
        compose.onNodeWithText("Send offer").assertIsEnabled()
    }
}
