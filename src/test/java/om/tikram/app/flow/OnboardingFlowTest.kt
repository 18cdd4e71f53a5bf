/*
 * Exercises FlowModel's onboarding steps directly, without UI: OTP entry and lockout, PIN choice
 * and entry, device replacement, PIN reset rules, name, setup style, pro listing, licences and AI
 * consent. Work the model posts to the main looper runs only when idle() drains it, so each call
 * is followed by idle() before its state is asserted. The backend's clock reads serverNow, which
 * the lockout test moves together with Robolectric's SystemClock. Most tests start with signIn,
 * which leaves the model past the OTP step.
 */
package om.tikram.app.flow

import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import om.tikram.app.data.model.AiConsent
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.feature.onboarding.LicenceStatement
import om.tikram.app.feature.onboarding.ListingError
import om.tikram.app.feature.onboarding.ListingKind
import om.tikram.app.feature.onboarding.NameError
import om.tikram.app.feature.onboarding.OtpError
import om.tikram.app.feature.onboarding.PinCommit
import om.tikram.app.feature.onboarding.PinResetError
import om.tikram.app.feature.onboarding.PinResetFactor
import om.tikram.app.feature.onboarding.PinResetGate
import om.tikram.app.feature.onboarding.PinResetRules
import om.tikram.app.feature.onboarding.PinResetServer
import om.tikram.app.feature.onboarding.PinResetStep
import om.tikram.app.feature.onboarding.PinStage
import om.tikram.app.feature.onboarding.Role
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class OnboardingFlowTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Server time in milliseconds as the backend's clock returns it; it changes only when a test
     * adds to it.
     */
    private var serverNow = 1_000_000L
    private val backend = FakeTikramBackend(clock = { serverNow })
    private val session = MemorySessionStore()
    private val model = FlowModel(context, session, backend)

    /**
     * Runs every task queued on the main looper; the model's callbacks and state changes are
     * visible only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Uses the code the backend accepts, as the lockout test shows; the empty callback ignores the
     * verification result.
     */
    private fun signIn(role: Role = Role.Customer) {
        model.role = role
        model.phoneDigits = "91234567"
        model.typeOtp("123456") {}
        idle()
    }

    @Test
    fun wrongCodesCountDownThenLockTheNumberUntilTheLockIsOver() {
        model.phoneDigits = "91234567"
        model.typeOtp("000000") {}
        idle()
        assertEquals(OtpError.Wrong, model.otpError)
        // One wrong code leaves 4 tries, so the four further wrong codes below use them up and
        // lock the number.
        assertEquals(4, model.otpTriesLeft)

        repeat(4) { model.typeOtp("000000") {}; idle() }
        assertEquals(OtpError.Locked, model.otpError)
        // The lock is read against the elapsed-realtime clock passed in and reported in whole
        // seconds: 60 right after locking.
        assertEquals(60, model.otpLockSecondsLeft(android.os.SystemClock.elapsedRealtime()))

        var verified = false
        model.typeOtp("123456") { verified = true }
        idle()
        // While locked, even the accepted code does not reach the verified callback.
        assertFalse(verified)

        // The server clock and the elapsed clock both move on by the full 60 seconds before the
        // retry.
        serverNow += 60_000L
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        model.typeOtp("123456") { verified = true }
        idle()
        assertTrue(verified)
    }

    @Test
    fun anAcceptedCodeGoesOnToThePinStepWhenTheProfileCannotBeReadAfterIt() {
        // One profile refresh fails after verification; the code must still count as accepted and
        // the model must still move to choosing a PIN.
        backend.replacementRefreshFailures = 1
        model.phoneDigits = "91234567"
        var verified = false

        model.typeOtp("123456") { verified = true }
        idle()

        assertTrue(verified)
        assertEquals(null, model.otpError)
        assertEquals(PinStage.Choose, model.pinStage)
    }

    @Test
    fun anEnteredPinIsCheckedAndAWrongOneIsNoted() {
        // A PIN already held by the backend makes sign-in land on PinStage.Enter rather than
        // Choose.
        backend.pin = "135790"
        signIn()
        assertEquals(PinStage.Enter, model.pinStage)
        var confirmed = 0

        model.typePin("111111", onNeedsRepeat = {}, onConfirmed = { confirmed++ })
        idle()
        // A wrong PIN only sets pinFailed; onConfirmed does not run, which the count of 1 below
        // confirms.
        assertTrue(model.pinFailed)

        model.typePin("135790", onNeedsRepeat = {}, onConfirmed = { confirmed++ })
        idle()
        assertEquals(1, confirmed)
    }

    @Test
    fun anAccountOnAnotherPhoneMovesHereOnceTheReplacementIsConfirmed() {
        signIn()
        // Registering this device will be refused with the reason device_exists.
        backend.registerDeviceRefusal = "device_exists"
        var done = 0
        // The first call chooses the PIN; the second repeats it, and that is the step that reaches
        // device registration and meets the refusal.
        model.typePin("246810", {}, {})
        model.typePin("246810", onNeedsRepeat = { done++ }, onConfirmed = {})
        idle()
        assertTrue(model.pinDeviceExists)

        model.requestPinDeviceReplacement { done++ }
        idle()
        assertTrue(model.pinReplacementPending)
        // Neither the repeat's onNeedsRepeat nor the replacement request's callback has run yet:
        // the request only leaves the replacement pending.
        assertEquals(0, done)

        // Only once the backend reports the replacement as confirmed does the check call its
        // callback and clear the pending flag.
        backend.replacementStatus = "confirmed"
        model.checkPinDeviceReplacement { done++ }
        idle()
        assertEquals(1, done)
        assertFalse(model.pinReplacementPending)
    }

    @Test
    fun aResetTheBackendCannotStartIsBlockedAndItsRulesHoldTheGate() {
        signIn()
        model.beginForgotPin()
        model.submitPinReset {}
        idle()
        // The fake serves no PIN reset: the start is refused as not found, which ends the reset.
        assertEquals(PinResetStep.Blocked, model.pinResetGate.step)
        // A refused start surfaces as Expired, and the gate stays Blocked.
        assertEquals(PinResetError.Expired, model.pinResetGate.error)

        // A second factor counts only once the server proved the phone, and only a confirmed,
        // matching PIN of six digits is committed.
        val phone = PinResetRules.showPhone(PinResetGate())
        // PinResetRules are pure functions over PinResetGate values, so each step returns a new
        // gate and earlier gates can be reused as branch points.
        val early = PinResetRules.noteServer(phone, PinResetServer.SecondFactorAccepted(PinResetFactor.Email))
        assertEquals(PinResetError.SmsAlone, early.error)
        assertFalse(early.mayReplacePin)
        val proved = PinResetRules.noteServer(phone, PinResetServer.PhoneVerified)
        val newPin = PinResetRules.noteServer(proved, PinResetServer.SecondFactorAccepted(PinResetFactor.Email))
        assertEquals(PinResetStep.NewPin, newPin.step)
        // In the NewPin step even matching six-digit entries are refused; moveToConfirm has to
        // come first.
        assertEquals(PinCommit.Refused, PinResetRules.commitNewPin(newPin, "123456", "123456"))
        val confirm = PinResetRules.moveToConfirm(newPin)
        assertEquals(PinCommit.Mismatch, PinResetRules.commitNewPin(confirm, "123456", "654321"))
        // Five digits are refused as Short even when both entries match.
        assertEquals(PinCommit.Short, PinResetRules.commitNewPin(confirm, "12345", "12345"))
        assertEquals(PinCommit.Ready, PinResetRules.commitNewPin(confirm, "123456", "123456"))
    }

    @Test
    fun aNameIsRequiredAndASavedNameLeadsToTheNextStepOfTheRole() {
        signIn()
        // A name of spaces only is refused at once, without idle(), so the check runs before
        // anything is sent.
        model.saveName("  ") {}
        assertEquals(NameError.Required, model.nameError)

        val went = mutableListOf<String>()
        // The name is trimmed before saving, and afterName then reports the next route for the
        // signed-in customer role.
        model.saveName(" Salma ") { model.afterName { went += it } }
        idle()
        assertEquals("Salma", backend.name)
        assertEquals(listOf("ob-09b-style"), went)
    }

    @Test
    fun theSetupStyleLoadsTheHouseholdsAndSavesTheChoice() {
        signIn()
        // The backend's style is given a known speed index first, so the loaded style can be
        // matched against it.
        backend.householdStyle = backend.householdStyle.withSpeedIndex(0)
        // prepareSetupStyle is a suspend function, so it is run blocking here instead of through
        // the looper.
        kotlinx.coroutines.runBlocking { model.prepareSetupStyle() }
        assertTrue(model.setupStyleReady)
        assertEquals(0, model.setupStyle?.speedIndex())

        var next = false
        // The edit only changes the model's copy; the backend's price index changes after
        // saveSetupStyle and idle().
        model.editSetupStyle(model.setupStyle!!.withPriceIndex(4))
        model.saveSetupStyle { next = true }
        idle()
        assertTrue(next)
        assertEquals(4, backend.householdStyle.priceIndex())
    }

    @Test
    fun aListingIsCheckedBeforeItIsSentAndItsLicencesAreKept() {
        signIn(Role.Pro)
        var saved = 0
        // The context count before saving shows later that a refused listing added nothing.
        val before = backend.contextList.value.size
        model.listingKind = ListingKind.Company
        model.listingTrade = "Nahda Cooling"
        model.listingCr = "12ab"
        model.saveListing("Joseph") { saved++ }
        idle()
        // This company CR is refused as ListingError.Cr, and the backend's context list keeps its
        // size.
        assertEquals(ListingError.Cr, model.listingError)
        assertEquals(before, backend.contextList.value.size)

        // An Omani listing without a trade name is accepted, and the display name passed to
        // saveListing becomes the new context's name.
        model.listingKind = ListingKind.Omani
        model.listingTrade = null
        model.saveListing("Joseph M.") { saved++ }
        idle()
        assertEquals(1, saved)
        assertEquals("Joseph M.", backend.contextList.value.last().displayName)

        model.saveLicence("R-2291", "", mapOf("ac" to "HVAC 7"), setOf("elec"), onContinue = { saved++ })
        idle()
        assertEquals(2, saved)
        // The statement holds one line per stated trade: the map's number for ac, and the first
        // argument's number for elec, which the set names.
        assertEquals("ac HVAC 7\nelec R-2291", session.licenceStatements)
    }

    @Test
    fun aGasketRepairAsksForNoGasLicenceWhileAGasBurnerDoes() {
        // The same helper hides the licence card for a gasket repair but reports a gas burner's
        // card as unstated when no statement was given.
        assertEquals(
            LicenceStatement.Card.Hidden,
            LicenceStatement.card("plumbing", "plumbing.gasket-repair", statement = null),
        )
        assertEquals(
            LicenceStatement.Card.Unstated,
            LicenceStatement.card("appliances", "appliances.hob.gas-burner", statement = null),
        )
    }

    @Test
    fun aCustomerIsAskedForTheAiConsentUntilItIsGranted() {
        signIn()
        assertTrue(model.aiConsentNeeded())
        var done = false
        model.grantAiConsent { done = true }
        idle()
        assertTrue(done)
        // Granting stores AiConsent.granted() in the session and records true for the consent kind
        // on the backend, after which no consent is needed.
        assertEquals(AiConsent.granted(), session.aiConsent)
        assertEquals(true, backend.consents[AiConsent.KIND])
        assertFalse(model.aiConsentNeeded())
    }
}
