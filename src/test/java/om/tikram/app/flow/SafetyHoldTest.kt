/*
 * Tests the gas safety hold on the Describe entry and on typed chat, against the fake backend with
 * a signed-in customer and the AI consent given. A gas smell puts up a hold. Acknowledging it asks
 * the valve question first, and only a shut valve lifts the hold, submits the entry and lets
 * triage questions start. An open valve keeps the hold and the thread's pinned safety event. The
 * last test checks urgentCallout on its own.
 */
package om.tikram.app.flow

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.model.AiConsent
import om.tikram.app.data.session.MemorySessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafetyHoldTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = FakeTikramBackend()
    private val model = FlowModel(context, MemorySessionStore(), backend)

    init {
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        // The AI consent is given up front, so the Describe submit and the chat are not held back
        // for consent.
        backend.consents[AiConsent.KIND] = true
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Counts question cards other than the gas-valve one, so the number tracks triage questions
     * only. It stays 0 while the hold or the valve question is pending and becomes 1 once triage
     * starts.
     */
    private fun triageQuestions() = backend.messageList.value.count {
        it.kind == "question_card" && cardString(it.card, "question_ask_id") != "qa-gas-valve"
    }

    /** The Describe entry of the Appliances tile, with the customer's words typed in it. */
    private fun describe(words: String) {
        // Runs any pending main-looper work first, so the entry starts from a settled model.
        idle()
        model.askProblemPath = "appliances"
        model.describeEntryRequired = true
        model.describeEntryDraft = words
        model.startDescribeQuestions()
        idle()
    }

    @Test
    fun aGasSmellHoldsTheDescribeEntryUntilAcknowledgedAndTheValveIsShut() {
        describe("I smell gas near the cooker")
        // The cast fails the test if no hold was raised.
        val hold = model.describeSafetyRecovery as DescribeSafetyRecovery.Hold
        assertEquals("safety-gas", hold.eventId)
        assertTrue(model.localSafetyHold)
        // Held: trying again before the acknowledgement is refused the same way, nothing is asked.
        model.startDescribeQuestions()
        idle()
        assertTrue(model.describeEntryRequired)
        // The second try posted no question and no submit message.
        assertEquals(0, triageQuestions())
        assertTrue(backend.messageList.value.none { it.kind == "submit" })

        // The gas acknowledgement comes before any valve answer, so it marks the gas as
        // acknowledged and sets the valve gate to asking.
        model.continueDescribeRecoverySafety(gas = true, gasValve = null, serverValve = null)
        idle()
        assertTrue(model.describeRecoveryGasAcked)
        assertEquals(GasValveGate.Asking, model.gasValveGate)
        // The valve question is found from the thread's messages for the hold's event id. The two
        // non-null assertions make the test fail if the question or its id is missing.
        val valve = gasValveForRecovery(backend.messageList.value, hold.eventId, model.questions, model.answers)!!
        model.loadDescribeRecoveryGasQuestion(valve.questionId!!)
        idle()
        assertEquals(GAS_VALVE_CARD_CODE, model.questions.getValue("qa-gas-valve").cardCode)

        // true answers that the valve is shut, the only answer in these tests that lifts the hold.
        model.answerDescribeRecoveryGasValve(true, gasValveForRecovery(backend.messageList.value, hold.eventId, model.questions, model.answers))
        idle()
        // The valve is shut: the hold is gone and the entry's submit is taken, its questions start.
        assertNull(model.describeSafetyRecovery)
        assertFalse(model.describeEntryRequired)
        assertTrue(backend.messageList.value.any { it.kind == "submit" })
        assertEquals(1, triageQuestions())
        // Lifting the hold also clears the safety event pinned on the customer's thread.
        assertNull(runBlocking { backend.ask.thread("thread-salim") }.pinnedSafetyEvent)
    }

    @Test
    fun aWordThatOnlyHoldsGasRaisesNoHold() {
        // gasket contains the letters gas, but the words are not taken as a gas smell.
        describe("The fridge door gasket is torn")
        // Not a gas smell: no hold, the entry's submit is taken and its questions start.
        assertNull(model.describeSafetyRecovery)
        assertFalse(model.describeEntryRequired)
        assertTrue(backend.messageList.value.any { it.kind == "submit" })
        assertEquals(1, triageQuestions())
    }

    @Test
    fun anOpenValveKeepsTheHoldAndOffersTheGasCallout() {
        describe("I smell gas near the cooker")
        model.continueDescribeRecoverySafety(gas = true, gasValve = null, serverValve = null)
        idle()
        val hold = model.describeSafetyRecovery as DescribeSafetyRecovery.Hold
        // The valve question is loaded by its known id here, not found through
        // gasValveForRecovery.
        model.loadDescribeRecoveryGasQuestion("qa-gas-valve")
        idle()

        // false answers that the valve is open.
        model.answerDescribeRecoveryGasValve(false, gasValveForRecovery(backend.messageList.value, hold.eventId, model.questions, model.answers))
        idle()
        assertEquals(hold, model.describeSafetyRecovery)
        assertEquals(GasValveGate.Unsafe, model.gasValveGate)
        assertTrue(model.hazardUnresolved)
        assertEquals("safety-gas", runBlocking { backend.ask.thread("thread-salim") }.pinnedSafetyEvent?.id)
        // With the hazard left unresolved, the customer's gas words and the gas class give a gas
        // callout.
        assertEquals(UrgentHazard.Gas, urgentCallout("gas", "I smell gas near the cooker", model.hazardUnresolved)?.hazard)
    }

    @Test
    fun aTypedGasSmellShowsTheGasCardAndItsAcknowledgementAsksTheValveFirst() {
        // Typed text goes through send, not the Describe entry, and the fake backend answers it
        // with a single gas safety card.
        model.send("I smell gas in the kitchen", null, true) {}
        idle()
        val card = backend.messageList.value.single { it.kind == "safety_card" }
        assertEquals("gas", cardString(card.card, "class"))
        // The card's safety event id is what the acknowledgement must name.
        val eventId = safetyIdOf(card)!!

        model.ackSafety(eventId, gas = true, valve = null)
        idle()
        // Recorded for this thread, so the held Describe may come back to it; the valve comes first.
        assertTrue(model.acceptedGasAckForDescribe(eventId, model.threadId))
        assertEquals(GasValveGate.Asking, model.gasValveGate)
        // After the acknowledgement no triage question has been asked yet.
        assertEquals(0, triageQuestions())

        model.answer("qa-gas-valve", "Yes, it's closed")
        idle()
        // A closed answer to the valve question lets triage start, so the count goes from 0 to 1.
        assertEquals(1, triageQuestions())
    }

    @Test
    fun urgentCalloutsFollowTheClassAndTheCustomersWords() {
        // A gas smell that is not unresolved gives no callout.
        assertNull(urgentCallout("gas", "gas smell", unresolved = false))
        // Fire or smoke is for the emergency number, not a callout.
        assertNull(urgentCallout("gas", "there is smoke in the kitchen", unresolved = true))
        // For water_near_electrics the class alone gives an electrical callout, even with no
        // words.
        assertEquals(UrgentHazard.Electrical, urgentCallout("water_near_electrics", null, true)?.hazard)
        assertNull(urgentCallout("sparks", " ", true))
        // For sparks, blank words give no callout, while words that mention sparks give an
        // electrical one.
        assertEquals(UrgentHazard.Electrical, urgentCallout("sparks", "the socket sparks", true)?.hazard)
    }
}
