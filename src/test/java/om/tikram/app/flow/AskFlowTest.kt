/*
 * Drives the ask conversation through FlowModel against a fake backend, with no UI: sending a
 * typed problem, acknowledging the safety card, answering question cards until a price card
 * arrives, a send refused for missing AI consent, and the route cleanup that closes the composer.
 * Each test builds one signed-in customer model. Model calls only queue their work on the main
 * looper, so every step is followed by idle() before its results are read from the backend's
 * message list and the model's fields.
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
import om.tikram.app.navigation.applyRouteCleanup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AskFlowTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = FakeTikramBackend()
    /**
     * Each test gets a fresh backend and model, because JUnit creates a new instance of the class
     * per test method.
     */
    private val model = FlowModel(context, MemorySessionStore(), backend)

    init {
        // Signs in as the fixture customer before any send, since the thread and spec ids asserted
        // below belong to that account.
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        // Consent is on by default here. The refusal test turns it off for itself.
        backend.consents[AiConsent.KIND] = true
    }

    /**
     * Robolectric holds main-thread work until it is run, so this drains the queue and the model's
     * backend round trips finish before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aTypedProblemIsSentInTheHouseholdThreadAndItsReplyEndsTheTurn() {
        // The trailing block only runs when a send is refused, as the consent test shows, so it is
        // empty here.
        model.send("Water is dripping from the majlis light", null, true) {}
        idle()

        val posted = backend.messageList.value
        assertEquals("Water is dripping from the majlis light", posted.first { it.senderKind == "customer" }.text)
        // The assistant's reply to a safety-class problem is the safety card.
        assertTrue(posted.any { it.kind == "safety_card" })
        // After the turn, the model has picked up the household thread, the spec, and the typed
        // text from the backend's reply.
        assertEquals("thread-salim", model.threadId)
        assertEquals("spec-4821", model.specId)
        assertEquals("Water is dripping from the majlis light", model.typed)
        assertFalse(model.turnPending)
    }

    @Test
    fun theSafetyCardIsAcknowledgedAndTheAnsweredQuestionsEndInAPrice() {
        model.send("Water is dripping from the majlis light", null, true) {}
        idle()
        val safety = backend.messageList.value.single { it.kind == "safety_card" }
        // The id is read off the card itself, not hard-coded, and ends up in safetyAcked as
        // "safety-s3".
        model.ackSafety(cardString(safety.card, "safety_event_id"), gas = false, valve = null)
        idle()
        assertTrue("safety-s3" in model.safetyAcked)

        var asked = 0
        // The 10-answer limit makes a fake that never prices fail the assert below instead of
        // looping forever.
        while (backend.messageList.value.none { it.kind == "price_card" } && asked < 10) {
            // Takes the first question not yet answered and answers it with its first chip, so
            // each pass moves the conversation one card forward.
            val open = model.questions.values.first { it.id !in model.answers }
            model.answer(open.id, open.chips.first().label)
            idle()
            asked++
        }

        // Asked > 0 proves that at least one question stood between the safety acknowledgement and
        // the price.
        assertTrue(asked > 0)
        assertTrue(backend.messageList.value.any { it.kind == "price_card" })
        assertFalse(model.turnPending)
    }

    @Test
    fun aSendRefusedForTheAiConsentGivesTheDraftBackAndAsksForTheConsent() {
        backend.consents[AiConsent.KIND] = false
        var restored = false
        // The block is the hook that gives the draft back, so the flag below shows it ran.
        model.send("The AC is not cooling", null, true) { restored = true }
        idle()

        assertTrue(restored)
        assertTrue(model.consentAsk)
        assertFalse(model.turnPending)
        // Nothing reached the thread, so the refused text exists only in the restored draft and in
        // pendingSend.
        assertTrue(backend.messageList.value.isEmpty())
        // The refused send is held for the consent; backing out of the consent drops it.
        assertEquals("The AC is not cooling", (model.pendingSend as PendingSend.Text).text)
        model.abandonRefusedSend()
        assertEquals(null, model.pendingSend)
    }

    @Test
    fun leavingTheAskClosesTheComposerAndAnAbandonedDescribeEntryIsGivenUp() {
        model.composerOpen = true
        model.describeDraft = "half a sentence"
        // Staying on the describe route keeps the composer open; moving to a jobs route both
        // closes it and clears the draft.
        applyRouteCleanup("ak-describe", model)
        assertTrue(model.composerOpen)

        applyRouteCleanup("rn-jobs", model)
        assertFalse(model.composerOpen)
        assertEquals("", model.describeDraft)

        // A required describe entry is set up alongside an open composer to see which routes keep
        // or release it.
        model.describeEntryRequired = true
        model.composerOpen = true
        // A safety hold keeps the entry; leaving for another screen gives it up.
        applyRouteCleanup("ak-safety", model)
        assertTrue(model.describeEntryRequired)
        applyRouteCleanup("hm-home", model)
        assertFalse(model.describeEntryRequired)
        assertFalse(model.composerOpen)
    }
}
