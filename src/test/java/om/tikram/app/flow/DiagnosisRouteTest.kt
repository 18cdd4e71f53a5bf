/*
 * Robolectric and Compose tests drive one FlowModel against a FakeTikramBackend through the
 * diagnosis, the self-test and the choice of where the job takes place. The test instance signs in
 * the fixture customer and grants the AI consent. askUpTo then tells the problem, acknowledges the
 * safety card and answers the assistant's questions with their first chips. After that, a route is
 * composed over the model, or model calls are made directly, and both the screen and the fake's
 * records are checked. settle follows each model call so that posted work and recomposition finish
 * before the next read.
 */
package om.tikram.app.flow

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.model.AiConsent
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import om.tikram.app.media.Attachment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosisRouteTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = FakeTikramBackend()
    /**
     * The model writes through this same backend, so the assertions on the fake's records see what
     * the model saved.
     */
    private val model = FlowModel(context, MemorySessionStore(), backend)

    /**
     * This runs after the property initialisers, so the model already exists when the session is
     * verified and the consent is recorded.
     */
    init {
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        backend.consents[AiConsent.KIND] = true
    }

    /**
     * The main looper is drained first so that work the model posted runs. Compose is then waited
     * on so that the screen reflects that work.
     */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /** The problem told, its safety card acknowledged, and the questions answered up to [last]. */
    private fun askUpTo(last: String? = null) {
        model.send("Water is dripping from the majlis light", null, true) {}
        settle()
        // single fails the test unless the send produced exactly one safety card, and its event id
        // is what gets acknowledged.
        val safety = backend.messageList.value.single { it.kind == "safety_card" }
        model.ackSafety(cardString(safety.card, "safety_event_id"), gas = false, valve = null)
        settle()
        // The loop answers one question per pass until a price card appears in the thread.
        while (backend.messageList.value.none { it.kind == "price_card" }) {
            // If no question is open and no price card has come, first throws, so a stalled flow
            // fails instead of looping forever.
            val open = model.questions.values.first { it.id !in model.answers }
            // The method returns before answering last, so that question is still open for the
            // caller. With last left null, there is no early return.
            if (open.id == last) return
            model.answer(open.id, open.chips.first().label)
            settle()
        }
    }

    /**
     * compose.waitUntil throws if no matching node appears within 5000 ms, which fails the calling
     * test.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun theDiagnosisShowsThePriceRangeTakesThePlaceFromTheCustomersWordsAndInvitesPros() {
        askUpTo()
        var went: String? = null
        // went records whatever the route passes to its third callback, which is where the invite
        // route arrives.
        compose.setContent { TikramTheme(dark = false) { DiagnosisRoute(model, {}, { went = it }, {}) } }

        // The pros' quote band is the range; the fixed card is what is booked.
        waitForText("Usually OMR 6.500 to OMR 9.500")
        // The customer said the majlis: that place is chosen for them and saved on the job.
        compose.waitUntil(5_000) { model.finalJobLocation.committed && !model.finalJobLocation.saving }
        settle()
        // getValue throws if no location was stored for the spec.
        val saved = backend.jobLocationsBySpec.getValue(FakeFixtures.SPEC_ID)
        assertEquals(FakeFixtures.HOME_ID, saved.homeId)
        // Of the home's rooms, the single one with the saved id must be of kind "majlis", the room
        // named in the sent text.
        assertEquals("majlis", backend.fakeRooms.getValue(FakeFixtures.HOME_ID).single { it.id == saved.roomId }.kind)
        assertTrue(model.finalLocationPrefilled(FakeFixtures.SPEC_ID))

        // The first tap brings the job's choices into view; the next one invites.
        compose.onNodeWithText("Send for", substring = true).performScrollTo().performClick()
        settle()
        // The second tap on the same button is expected to start the round and hand "mt-invite" to
        // the callback.
        compose.onNodeWithText("Send for", substring = true).performScrollTo().performClick()
        compose.waitUntil(5_000) { went != null }
        assertEquals("mt-invite", went)
        assertNotNull(model.roundId)
        assertTrue(backend.roundStarted)
    }

    @Test
    fun aStaffMembersDiagnosisHasNoPriceAndIsSentToTheOwnerForApproval() {
        // runBlocking makes the persona change complete before the context switch that follows.
        runBlocking {
            // As the context switcher offers a household's staff context among the demo personas.
            backend.contexts.assumePersona("all")
        }
        // askUpTo runs after the switch, so the whole ask is made in the staff context.
        model.switchContext(backend.f.maricelContext) {}
        askUpTo()
        compose.setContent { TikramTheme(dark = false) { DiagnosisRoute(model, {}, {}, {}) } }

        waitForText("Prices are only shown to the home owner.")
        // No node anywhere on the screen may contain "OMR".
        assertTrue(compose.onAllNodesWithText("OMR", substring = true).fetchSemanticsNodes().isEmpty())
        compose.waitUntil(5_000) { model.finalJobLocation.committed && !model.finalJobLocation.saving }
        settle()
        compose.onNodeWithText("Send to", substring = true).performScrollTo().performClick()

        waitForText("Your report is waiting for the home owner's approval.")
        assertFalse(model.roles.staffAskBusy)
        // The server holds the round for the owner.
        assertEquals(true, backend.inviteRequestsById.values.single().result.status == ROUND_PENDING_APPROVAL)
    }

    @Test
    fun aStaffMembersAskGoesOnToTheDiagnosisOnceTheQuestionsRunOut() {
        runBlocking { backend.contexts.assumePersona("all") }
        model.switchContext(backend.f.maricelContext) {}
        var target: String? = null
        // Content is set before the ask, so target is recomputed as the model changes and
        // waitUntil can poll it.
        compose.setContent { target = askTarget(model, rememberAskView(model)) }
        askUpTo()

        // The price card is hidden from staff; the spec read again after the last turn routes the ask.
        compose.waitUntil(5_000) { target == "ak-diagnosis" }
    }

    @Test
    fun theSelfTestTheAssistantAsksIsShownAndAnsweredAndAPhotoAnswersACard() {
        // The ask stops with the meter question open, so SelfTestRoute has something to show.
        askUpTo(last = "qa-meter")
        compose.setContent { TikramTheme(dark = false) { SelfTestRoute(model, {}, {}) } }

        waitForText("Close all taps and watch the water meter for 2 minutes. Does the dial move?")
        compose.onNodeWithText("It doesn't move").performClick()
        settle()
        val answer = backend.messageList.value.last { it.kind == "card_answer" }
        assertEquals("qa-meter", cardString(answer.card, "question_ask_id"))
        assertEquals("It doesn't move", model.answers["qa-meter"])

        // A card answered with a photo: the photo is uploaded, then the card answered with it.
        val open = model.questions.values.first { it.id !in model.answers }
        // The photo is a 64-byte JPEG attachment sent with the first chip's code of the next open
        // question.
        model.answerPhoto(open.id, open.chips.first().code, Attachment(ByteArray(64) { 1 }, "image/jpeg", "image"))
        settle()
        // The fake is expected to list the upload under "media-64".
        assertTrue(backend.photos.containsKey("media-64"))
        assertEquals(open.id, cardString(backend.messageList.value.last { it.kind == "card_answer" }.card, "question_ask_id"))
    }

    @Test
    fun aPlaceSavedOnAnOlderSpecVersionIsRefusedAndTheJobIsNotSentOn() {
        askUpTo()
        val spec = runBlocking { backend.ask.jobSpec(FakeFixtures.SPEC_ID) }
        // The copy carries a version one below the stored spec. The !! fails the test if the spec
        // has no version.
        val stale = spec.copy(version = spec.version!! - 1)
        model.openFinalJobLocation(stale)
        settle()
        // Opening the location step on the stale spec still preselects the fixture home.
        assertEquals(FakeFixtures.HOME_ID, model.finalJobLocation.selectedHomeId)

        // The pick is sent against the stale version. The fake refuses it, so nothing is committed
        // and no location is stored.
        model.pickFinalJobLocation(null)
        settle()
        assertEquals("stale_version", model.finalJobLocation.errorCode)
        assertFalse(model.finalJobLocation.committed)
        // With the refusal, the location is not ready for the stale version even in fixed price
        // mode.
        assertFalse(model.locationReadyFor(stale, stale.version, fixedPriceMode = true))
        assertTrue(backend.jobLocationsBySpec.isEmpty())
    }
}
