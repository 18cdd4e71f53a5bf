/*
 * Robolectric tests of FlowModel cover home setup, pin-based wilayat suggestions, care opt-ins,
 * household style, the voluntary fee, consent withdrawal and context switches, all against a
 * FakeTikramBackend. signedInCustomer verifies the fixture customer's OTP on the shared backend
 * and then builds a model over the shared MemorySessionStore. Each test calls model methods,
 * drains the main looper with idle, and compares the model's fields with the fake's stored homes,
 * style and session. A suggestion carries the ticket returned when its pin was chosen, and an edit
 * made after that ticket is expected to make the suggestion change nothing.
 */
package om.tikram.app.flow

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.model.AiConsent
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.feature.care.CareTask
import om.tikram.app.feature.onboarding.HomeError
import om.tikram.app.feature.onboarding.HomeType
import om.tikram.app.feature.places.MapPin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFlowTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = FakeTikramBackend()
    private val session = MemorySessionStore()

    /**
     * This runs the tasks the model posted to the main looper, such as saves and loads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The sign-in happens before the model is built, so the model starts with a signed-in session.
     */
    private fun signedInCustomer(): FlowModel {
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        return FlowModel(context, session, backend)
    }

    @Test
    fun homeSetupSavesTheFormAndThePinAsTheHouseholdsHome() {
        val model = signedInCustomer()
        model.homeType = HomeType.Apartment
        model.editHomeWilayat("Bawshar")
        model.editHomeArea("Al Khuwair")
        model.chooseHomePinForSuggestion(MapPin(23.59, 58.43, 12))
        var next = 0

        // The callback is expected to run once on a successful save and not at all when the save
        // is refused.
        model.saveHome("Flat 4", "Salim's household") { next++ }
        idle()

        // fakeHomes still holds one home, so the save writes over the fixture home instead of
        // adding a second one.
        val home = backend.fakeHomes.single()
        assertEquals(1, next)
        // The Apartment type is stored as "apartment".
        assertEquals(listOf("Flat 4", "apartment", "Bawshar", "Al Khuwair"), listOf(home.label, home.type, home.wilayat, home.area))
        assertEquals(23.59 to 58.43, home.lat to home.lng)
        assertFalse(model.homeSaving)
    }

    @Test
    fun aHomeLabelOverTheLimitIsRefusedWithoutSaving() {
        val model = signedInCustomer()
        var next = 0
        // A 61-character label is refused with HomeError.Length, the callback never runs, and the
        // fixture label stays.
        model.saveHome("x".repeat(61), "Salim's household") { next++ }
        idle()
        assertEquals(HomeError.Length, model.homeError)
        assertEquals(0, next)
        assertEquals(FakeFixtures.home.label, backend.fakeHomes.single().label)
    }

    @Test
    fun withoutTheWilayatCatalogueAPinSuggestsNothingAndKeepsWhatTheUserTyped() {
        val model = signedInCustomer()
        model.editHomeWilayat("Seeb")
        val pin = MapPin(23.6, 58.2)
        // A ticket is returned when a pin is chosen, and !! fails the test if none comes back.
        val ticket = model.chooseHomePinForSuggestion(pin)!!

        // The pinned catalogue asset is not shipped: the lookup finds no wilayat.
        runBlocking { suggestHomeSetupWilayat(context, pin, model, ticket) }

        // With no wilayat found, the typed wilayat and the chosen pin are both kept.
        assertEquals("Seeb", model.homeWilayat)
        assertEquals(pin, model.homePin)
    }

    @Test
    fun aSuggestionFillsOnlyFieldsTheUserLeftAndIsDroppedOnceTheFormMoved() {
        val model = signedInCustomer()
        val pin = MapPin(23.6, 58.2)
        val suggestion = LocalizedWilayatSuggestion(model.language, WilayatSuggestion("other", "Ibra", "Al Yahmadi"))

        model.editHomeTown("My street")
        // The area is typed after this ticket was taken, so the suggestion that follows is dropped
        // and the wilayat stays null.
        val stale = model.chooseHomePinForSuggestion(pin)!!
        model.editHomeArea("typed")
        model.suggestHomeWilayat(stale, suggestion)
        assertNull(model.homeWilayat)

        model.editHomeArea("")
        // With the area cleared and a fresh ticket, the wilayat and area are filled. The town the
        // user typed is kept, not replaced by the suggestion's third value.
        model.suggestHomeWilayat(model.chooseHomePinForSuggestion(pin)!!, suggestion)
        assertEquals(listOf("other", "Ibra", "My street"), listOf(model.homeWilayat, model.homeArea, model.homeTown))

        // Clearing the pin takes back only what autofill wrote.
        model.clearHomePin()
        assertEquals(listOf(null, "", "My street"), listOf(model.homeWilayat, model.homeArea, model.homeTown))
    }

    @Test
    fun optingIntoACareTaskIsKeptForTheActiveHouseholdAndMovesTheRevision() {
        val model = signedInCustomer()
        val before = model.careRevision

        // One opt-in is expected to raise careRevision by exactly one.
        model.reviseCare { optIn(CareTask.AC.id) }

        assertTrue(model.care.snapshot().row(CareTask.AC).optedIn)
        assertEquals(before + 1, model.careRevision)
    }

    @Test
    fun meSettingsSaveThroughTheBackendAndComeBackOnTheNextRead() {
        val model = signedInCustomer()
        model.loadHouseholdStyle()
        idle()
        // Index 0 gives a style that differs from the loaded one, so the save can be seen on the
        // fake.
        val cheaper = model.householdStyle!!.withPriceIndex(0)

        model.saveHouseholdStyle(cheaper)
        model.saveVoluntaryFee(150)
        idle()

        assertEquals(cheaper.priceQuality, backend.householdStyle.priceQuality)
        assertEquals(backend.householdStyle, model.householdStyle)
        // Zeroing the local value means only a reload from the fake can bring back 150.
        model.voluntaryFeeBp = 0
        model.loadVoluntaryFee()
        idle()
        assertEquals(150, model.voluntaryFeeBp)
    }

    @Test
    fun aStyleReadWhileASaveIsOnItsWayLeavesLaterSavesOpen() {
        val model = signedInCustomer()
        model.loadHouseholdStyle()
        idle()
        val cheaper = model.householdStyle!!.withPriceIndex(0)

        // Begun off the main thread, the save waits on the main looper, so the read starts while
        // it is still on its way.
        Thread { model.saveHouseholdStyle(cheaper.withPriceIndex(4)) }.apply { start(); join() }
        // This read starts while the save from the other thread is still pending, and afterwards
        // styleSaving must be false.
        model.loadHouseholdStyle()
        idle()
        assertFalse(model.styleSaving)

        // A later save must still reach the fake, so the interrupted one left nothing blocked.
        model.saveHouseholdStyle(cheaper)
        idle()
        assertEquals(cheaper.priceQuality, backend.householdStyle.priceQuality)
    }

    @Test
    fun aReadOnlyStyleIsNotSaved() {
        val model = signedInCustomer()
        // With styleReadOnly set, the fake keeps the recommended style.
        model.styleReadOnly = true
        model.saveHouseholdStyle(StylePreferences.recommended().withPriceIndex(0))
        idle()
        assertEquals(StylePreferences.recommended(), backend.householdStyle)
    }

    @Test
    fun withdrawingTheAiConsentSignsOut() {
        val model = signedInCustomer()
        session.aiConsent = AiConsent.granted()
        val opened = mutableListOf<String>()

        // Withdrawing clears the stored consent, signs the session out, and opens only the
        // language route.
        model.withdrawAiConsent { opened += it }
        idle()

        assertNull(session.aiConsent)
        assertFalse(backend.session.state.value.signedIn)
        assertEquals(listOf("ob-02-language"), opened)
    }

    @Test
    fun aContextSwitchDropsThePlacesAndStyleOfTheHouseholdLeft() {
        val model = signedInCustomer()
        model.refreshPlaces()
        model.loadHouseholdStyle()
        idle()
        // Before the switch, the model lists only the fixture home.
        assertEquals(listOf(FakeFixtures.HOME_ID), model.savedHomes.map { it.id })

        runBlocking { backend.contexts.assumePersona("joseph") }
        // The switch to this context is expected to empty the saved homes and the loaded style.
        model.selectContext(FakeFixtures.sureshContext.key!!) {}
        idle()

        assertTrue(model.savedHomes.isEmpty())
        assertNull(model.householdStyle)
    }

    @Test
    fun movingThePinOnMyHomeWritesItAndFillsTheAreaOnlyWhenTheHomeHasNone() {
        val model = signedInCustomer()
        val suggestion = LocalizedWilayatSuggestion(model.language, WilayatSuggestion("Seeb", "Mabela"))
        val pin = MapPin(23.65, 58.1, 8)

        // The fixture home already has an area, so only the pin's latitude is written and the area
        // stays.
        model.moveHomePinWithWilayat(FakeFixtures.HOME_ID, pin, FakeFixtures.home, { suggestion })
        idle()
        assertEquals(pin.lat to FakeFixtures.home.area, backend.fakeHomes.single().let { it.lat to it.area })

        // The same move on a copy with no area fills in the suggested "Mabela".
        model.moveHomePinWithWilayat(FakeFixtures.HOME_ID, pin, FakeFixtures.home.copy(area = null), { suggestion })
        idle()
        assertEquals("Mabela", backend.fakeHomes.single().area)
    }

    @Test
    fun movingThePinOfAHomeIntoAnotherWilayatDoesNotGiveItThatWilayatsArea() {
        val model = signedInCustomer()
        val home = FakeFixtures.home.copy(wilayat = "Bawshar", area = null)
        backend.fakeHomes[0] = home
        val suggestion = LocalizedWilayatSuggestion(model.language, WilayatSuggestion("Seeb", "Mabela"))
        val pin = MapPin(23.65, 58.1, 8)

        // The home is in Bawshar while the suggestion names Seeb, so the wilayat stays Bawshar and
        // the area stays null.
        model.moveHomePinWithWilayat(FakeFixtures.HOME_ID, pin, home, { suggestion })
        idle()

        val saved = backend.fakeHomes.single()
        assertEquals(listOf(pin.lat, "Bawshar", null), listOf(saved.lat, saved.wilayat, saved.area))
    }
}
