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
        backend.consents[AiConsent.KIND] = false
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aSendRefusedForTheConsentGoesOutOnceTheConsentIsGiven() {
        model.send("The AC is not cooling", null, true) {}
        idle()
        assertEquals(null, backend.messageList.value.firstOrNull { it.senderKind == "customer" })

        // The consent step's done, as the nav host's consentDone runs it with a held send.
        model.grantAiConsent { model.resendAfterConsent() }
        idle()
        model.resendAfterConsent()
        idle()

        val sent = backend.messageList.value.filter { it.senderKind == "customer" }
        assertEquals(listOf("The AC is not cooling"), sent.map { it.text })
        assertEquals(null, model.pendingSend)
        assertFalse(model.turnPending)
    }
}
