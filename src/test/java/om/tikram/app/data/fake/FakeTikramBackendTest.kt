/*
 * Drives the fake backend's sign-in through its session API with a clock the test controls. A
 * correct code signs in and makes the fixture household active, and wrong codes count down the
 * attempts and then lock the phone. The clock lambda reads the mutable now field on every call, so
 * a test moves time forward by adding to now instead of sleeping.
 */
package om.tikram.app.data.fake

import kotlinx.coroutines.runBlocking
import om.tikram.app.data.api.TikramApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FakeTikramBackendTest {
    /**
     * Read through the lambda below, so the backend sees any change a test makes later.
     */
    private var now = 1_000_000L
    private val backend = FakeTikramBackend(clock = { now })

    @Test
    fun signingInOpensTheSalimHouseholdAndItsHome() = runBlocking {
        backend.session.requestOtp(FakeFixtures.SALIM_PHONE)
        backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer")

        assertTrue(backend.session.state.value.signedIn)
        assertEquals(FakeFixtures.HOUSEHOLD_ID, backend.contexts.active.value?.householdId)
        val household = backend.home.household()
        assertEquals(FakeFixtures.HOUSEHOLD_ID, household.id)
        assertEquals(listOf(FakeFixtures.HOME_ID), household.homes.map { it.id })
    }

    @Test
    fun wrongCodesCountDownThenLockThePhoneUntilTheLockRunsOut() {
        val phone = FakeFixtures.SALIM_PHONE
        // Four wrong codes report attemptsLeft as 4, 3, 2 and 1 (4 - i for i = 0..3), and the
        // fifth wrong code is the one that locks.
        repeat(4) { i ->
            val wrong = assertThrows(TikramApiException::class.java) {
                runBlocking { backend.session.verifyOtp(phone, "000000", "customer") }
            }
            assertEquals("otp_wrong", wrong.code)
            assertEquals(4 - i, wrong.attemptsLeft)
        }
        val locked = assertThrows(TikramApiException::class.java) {
            runBlocking { backend.session.verifyOtp(phone, "000000", "customer") }
        }
        assertEquals("otp_locked", locked.code)

        // Even the right code is refused while the lock holds.
        assertEquals("otp_locked", assertThrows(TikramApiException::class.java) {
            runBlocking { backend.session.verifyOtp(phone, FakeFixtures.OTP_CODE, "customer") }
        }.code)
        // Moving the clock forward by exactly retryAfterS, converted from seconds to milliseconds,
        // is expected to lift the lock, so the correct code then signs in.
        now += locked.retryAfterS!! * 1_000L
        runBlocking { backend.session.verifyOtp(phone, FakeFixtures.OTP_CODE, "customer") }
        assertTrue(backend.session.state.value.signedIn)
    }
}
