/*
 * Signs in end to end through the app's FlowModel on LiveTikramBackend, which talks over real
 * sockets to StandInServer and signs with keys from StandInAndroidKeyStore. The server's log lines
 * are collected in sms, and the tests read each one-time code from them. Every wait goes through
 * until, because the model's callbacks run only when the main looper is idled.
 */
package om.tikram.app.data.live

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.security.Security
import om.tikram.app.data.session.AndroidDeviceKeys
import om.tikram.app.data.session.MemoryLocalStore
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.feature.onboarding.OtpError
import om.tikram.app.feature.onboarding.PinResetStep
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.beginForgotPin
import om.tikram.app.flow.goAfterNewPin
import om.tikram.app.flow.sendCode
import om.tikram.app.flow.submitPinReset
import om.tikram.app.flow.typeOtp
import om.tikram.app.flow.typePin
import om.tikram.standin.StandInAndroidKeyStore
import om.tikram.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StandInSignInTest {
    private val sms = mutableListOf<String>()
    /**
     * The log callback runs on server threads, so every access to sms, here and in the tests,
     * holds its lock.
     */
    private val server = StandInServer(log = { line -> synchronized(sms) { sms += line } }).start()

    @After
    fun stop() {
        server.stop()
        // install adds a security provider under NAME; removing it leaves the provider list as it
        // was for the tests that follow.
        Security.removeProvider(StandInAndroidKeyStore.NAME)
    }

    // The model's actions run on the main looper while the answers come over real sockets.
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Fails after 20 seconds with the name of the step it was waiting for, instead of
            // hanging.
            check(System.currentTimeMillis() < end) { "no $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // The app's model on the live backend, which talks to the stand-in and signs with the stand-in keystore's keys.
    private fun liveApp(): Pair<LiveTikramBackend, FlowModel> {
        StandInAndroidKeyStore.install()
        val session = MemorySessionStore()
        val backend = LiveTikramBackend(server.baseUrl, session, MemoryLocalStore(), AndroidDeviceKeys())
        return backend to FlowModel(ApplicationProvider.getApplicationContext<Context>(), session, backend)
    }

    @Test
    fun aNewCustomerSignsInLiveToTheNameStepAfterAWrongCodeIsRefused() {
        val model = liveApp().second

        var sent = false
        model.phoneDigits = "91234567"
        model.sendCode { sent = true }
        until("code sent") { sent }
        // Takes the first six-digit code that follows "code is" in any logged line; firstNotNullOf
        // throws if no line has one.
        val code = synchronized(sms) { sms.firstNotNullOf { Regex("code is (\\d{6})").find(it)?.groupValues?.get(1) } }

        // Chooses a wrong code that is certain to differ from the real one, whatever code the
        // server sent.
        model.typeOtp(if (code == "000000") "111111" else "000000") {}
        until("refusal") { model.otpError != null }
        assertEquals(OtpError.Wrong, model.otpError)
        assertEquals(4, model.otpTriesLeft)

        var verified = false
        model.typeOtp(code) { verified = true }
        until("sign-in") { verified }
        var next: String? = null
        model.typePin("246810", onNeedsRepeat = {}, onConfirmed = {})
        // The first typePin chooses the PIN and the second repeats it; the route that
        // goAfterNewPin hands on, expected to be the name step, is stored in next.
        model.typePin("246810", onNeedsRepeat = { model.goAfterNewPin { next = it } }, onConfirmed = {})
        until("the step after the PIN") { next != null }
        assertEquals("ob-09-name", next)
    }

    @Test
    fun aPinResetCompletedLiveBringsItsAlertToTheProfile() {
        val (backend, model) = liveApp()
        // Each step that sends a code appends a log line, so the latest line that mentions a code
        // holds the current one, and takeLast(6) cuts that code from its end.
        fun lastCode() = synchronized(sms) { sms.last { "code is" in it }.takeLast(6) }
        var registered = false
        model.phoneDigits = "91234568"
        model.sendCode { model.typeOtp(lastCode()) { model.typePin("246810", {}, {}) } }
        until("the PIN to repeat") { model.pinChosen != null }
        model.typePin("246810", onNeedsRepeat = { registered = true }, onConfirmed = {})
        until("the device registered") { registered }

        model.beginForgotPin()
        // Each pass submits the digits typed in the previous pass, waits until the gate reaches
        // the step, then types that step's digits: the two code steps take the latest sent code,
        // and the PIN steps take the new PIN, by PinResetStep's enum order.
        listOf(PinResetStep.PhoneCode, PinResetStep.EmailCode, PinResetStep.NewPin, PinResetStep.ConfirmPin, PinResetStep.Done).forEach { step ->
            model.submitPinReset {}
            until("$step") { model.pinResetGate.step == step }
            model.pinResetDigits = if (step < PinResetStep.NewPin) lastCode() else "135790"
        }
        until("the reset's alert on the profile") { backend.session.state.value.me?.pinResetAlert != null }
    }
}
