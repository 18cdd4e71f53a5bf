/*
 * Checks FlowModel's payment path against an in-memory backend: a good card, a declined card, a
 * card the server no longer takes, and an offer that vanished before payment. Each case first sets
 * the target with payFor, then charges with payWithInviteCallbacks, and drains the main looper
 * before reading the model's outcome fields.
 */
package om.tikram.app.flow

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.R
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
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
class PayFlowTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = FakeTikramBackend()
    private val model = FlowModel(context, MemorySessionStore(), backend)

    /**
     * Pays for the first fixture offer and reports whether onBooked ran; onNeedInvite is ignored,
     * so a call that asks for an invite counts as not booked.
     */
    private fun pay(methodId: String, last4: String?): Boolean {
        var booked = false
        model.payFor(PayTarget.ForOffer(FakeFixtures.offers.first())) {}
        model.payWithInviteCallbacks(methodId, last4, onNeedInvite = {}, onBooked = { booked = true })
        shadowOf(Looper.getMainLooper()).idle()
        return booked
    }

    @Test
    fun payingAnOfferByCardBooksTheJobAndFollowsIt() {
        assertTrue(pay(FakeFixtures.PAYMENT_METHOD_ID, "2207"))
        assertEquals(FakeFixtures.JOB_ID, model.jobId)
        // A booked payment also sets the job the model follows and records the card's last four
        // digits.
        assertEquals("booked", model.followed)
        assertEquals("2207", model.cardLast4)
        assertFalse(model.paying)
        assertEquals("booked", backend.jobState.value.status)
    }

    @Test
    fun aDeclinedCardSaysSoAndBooksNothing() {
        // The backend declines payment with a card saved under this id and token, as the
        // assertions below show.
        val card = runBlocking { backend.matching.savePaymentMethod("client-declines", "dev_card_0002") }
        assertFalse(pay(card.id, "0002"))
        // The decline is shown as a string resource id, and no job id is set.
        assertEquals(R.string.p0_pay_declined, model.declined)
        assertNull(model.jobId)
        assertFalse(model.paying)
    }

    @Test
    fun aCardTheServerNoLongerTakesLeavesThePayScreen() {
        val card = runBlocking { backend.matching.savePaymentMethod("client-stale", "dev_card_0069") }
        model.selectSavedCard(card.id)
        assertFalse(pay(card.id, "0069"))
        // The refused id is kept as stale, the selection pointing at it is cleared, and
        // payableMethods leaves it out of the cards offered.
        assertEquals(setOf(card.id), model.staleMethodIds)
        assertNull(model.selectedPaymentMethodId)
        assertEquals(emptyList<Any>(), payableMethods(listOf(card), model.staleMethodIds))
    }

    @Test
    fun anOfferThatExpiredUnderThePaymentSaysSo() {
        var booked = false
        // The offer keeps its fixture data but takes an id the backend does not know, which the
        // model reports as an expired offer.
        model.payFor(PayTarget.ForOffer(FakeFixtures.offers.first().copy(id = "offer-gone"))) {}
        model.payWithInviteCallbacks(FakeFixtures.PAYMENT_METHOD_ID, "2207", {}, { booked = true })
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(booked)
        assertTrue(model.payOfferExpired)
    }
}
