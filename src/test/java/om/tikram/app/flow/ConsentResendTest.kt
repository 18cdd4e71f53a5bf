/*
 * Checks that a send or a card answer refused because AI consent is missing is held on the model
 * and goes out exactly once after consent is granted. The setup signs in the customer with consent
 * off. The card test turns consent on to reach a question, then withdraws it before answering.
 * Each call is followed by idling the main looper so its backend round trip completes before the
 * asserts.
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentResendTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = FakeTikramBackend()
    private val model = FlowModel(context, MemorySessionStore(), backend)

    init {
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        // Consent starts refused, so the first send in each test is rejected unless the test turns
        // consent on.
        backend.consents[AiConsent.KIND] = false
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aSendRefusedForTheConsentGoesOutOnceTheConsentIsGiven() {
        model.send("The AC is not cooling", null, true) {}
        idle()
        // The refused text never reached the thread as a customer message.
        assertEquals(null, backend.messageList.value.firstOrNull { it.senderKind == "customer" })

        // The consent step's done, as the nav host's consentDone runs it with a held send.
        model.grantAiConsent { model.resendAfterConsent() }
        idle()
        // Resending a second time must not post again; the single-element list below proves the
        // held send was consumed once.
        model.resendAfterConsent()
        idle()

        val sent = backend.messageList.value.filter { it.senderKind == "customer" }
        assertEquals(listOf("The AC is not cooling"), sent.map { it.text })
        assertEquals(null, model.pendingSend)
        assertFalse(model.turnPending)
    }

    @Test
    fun aCardAnswerRefusedForTheConsentIsHeldAndGoesOutOnceTheConsentIsGiven() {
        // Consent is on only long enough to reach an open question card.
        backend.consents[AiConsent.KIND] = true
        model.send("Water is dripping from the majlis light", null, true) {}
        idle()
        // Acknowledging the safety card releases the questions, so "qa-above" is open when
        // answered.
        model.ackSafety("safety-s3", gas = false, valve = null)
        idle()
        // The consent is withdrawn while the question is open.
        backend.consents[AiConsent.KIND] = false

        model.answer("qa-above", "A bathroom")
        idle()
        // The refused answer is held as a card send for its question, and is not recorded as
        // answered.
        assertEquals("qa-above", (model.pendingSend as PendingSend.Card).questionId)
        assertTrue(model.consentAsk)
        assertFalse("qa-above" in model.answers)

        model.grantAiConsent { model.resendAfterConsent() }
        idle()

        // The thread receives "bathroom" while the model stores the chip label "A bathroom", so
        // the posted value and the shown label differ.
        assertEquals(listOf("bathroom"), backend.messageList.value.filter { it.kind == "card_answer" }.map { it.text })
        assertEquals("A bathroom", model.answers["qa-above"])
        assertEquals(null, model.pendingSend)
    }
}
