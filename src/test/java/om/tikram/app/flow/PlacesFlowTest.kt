/*
 * Covers saved places on FlowModel: adding, editing with a public pin, making a default and
 * deleting, refusing a public pin that moved on the server, and dropping places when the active
 * context changes. The backend is signed in as a customer before the model is built, so the model
 * starts with that session. Each write is followed by idle() and then checked both in
 * backend.fakeHomes and in the model's savedHomes. The epoch and authority captured before a
 * context switch then show that writes and reads under the old context are refused.
 */
package om.tikram.app.flow

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.feature.places.MapPin
import om.tikram.app.feature.places.PublicPinEditorProjection
import om.tikram.app.feature.places.PublicPinSaveChoice
import om.tikram.app.feature.places.publicPinEditorProjection
import om.tikram.app.feature.places.publicPinPatchChoice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlacesFlowTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = FakeTikramBackend()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The OTP is verified before the model exists, so the model starts signed in; idle() then runs
     * its first loads.
     */
    private fun signedInCustomer(): FlowModel {
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        return FlowModel(context, MemorySessionStore(), backend).also { idle() }
    }

    /**
     * Fills editPlaceAs with fixed fields so each test varies only the public pin choice and the
     * projection the editor saw; editorStillCurrent always answers true, so the editor never
     * counts as closed.
     */
    private fun FlowModel.edit(id: String, choice: PublicPinSaveChoice?, display: PublicPinEditorProjection?, done: (Boolean) -> Unit) = editPlaceAs(
        placeId = id, name = "Villa", area = "Al Khoud 6", addressLine = "Way 4410", buildingNo = "7", flatNo = "",
        landmark = "White gate", pin = null, didMovePin = false, kind = "home", type = "villa", businessName = "",
        businessType = null, publicPinChoice = choice,
        expectedPublicDisplay = display,
        expectedPublicScope = null, uploadPrivateFirst = true, editorStillCurrent = { true }, wilayatPatch = null,
        callback = done,
    )

    @Test
    fun savedPlacesAreAddedEditedGivenAPublicPinMadeDefaultAndDeleted() {
        val model = signedInCustomer()
        val results = mutableListOf<Boolean>()

        model.savePlaceAs(
            name = "Shop", area = "Qurum", addressLine = "Way 3", buildingNo = "12", flatNo = null, landmark = null,
            pin = MapPin(23.61, 58.49, 8), makeDefault = false, kind = "business", type = "villa",
            businessName = "Noor", businessType = "shop", wilayatPatch = "Muscat",
        ) { results += it }
        idle()
        // The new place is the last one in the backend's list.
        val added = backend.fakeHomes.last()
        assertEquals(listOf("Shop", "business", "Noor", "Muscat"), listOf(added.label, added.kind, added.businessName, added.wilayat))
        // After the save, the model's list has the same ids in the same order as the backend's.
        assertEquals(backend.fakeHomes.map { it.id }, model.savedHomes.map { it.id })

        // The public pin goes with the edit once the server's copy still matches the editor's.
        val home = model.savedHomes.first { it.id == FakeFixtures.home.id }
        // The projection is the editor's view of the home's public pin when it opened, and the
        // edit is checked against it on the server.
        val projection = publicPinEditorProjection(home, home.id, FakeFixtures.HOUSEHOLD_ID, FakeFixtures.HOUSEHOLD_ID, false)!!
        // The choice moves the public pin to the given point.
        val choice = publicPinPatchChoice(projection, projection.exactPin, false, MapPin(23.5900, 58.1630), true, false)
        model.edit(home.id, choice, projection) { results += it }
        idle()
        val edited = backend.fakeHomes.first { it.id == home.id }
        assertEquals(listOf("Villa", "Way 4410", "7"), listOf(edited.label, edited.addressLine, edited.buildingNo))
        assertEquals(23.5900 to 58.1630, edited.publicLat to edited.publicLng)

        model.makePlaceDefault(added.id)
        idle()
        // Exactly one place is default afterwards, the one just made default.
        assertEquals(listOf(added.id), model.savedHomes.filter { it.isDefault }.map { it.id })

        model.deletePlace(home.id) { results += true }
        idle()
        assertEquals(listOf(added.id), model.savedHomes.map { it.id })
        // One true each from the add, the edit and the delete.
        assertEquals(listOf(true, true, true), results)
        assertFalse(model.placesSaving)
    }

    @Test
    fun aPublicPinMovedOnTheServerSinceTheEditorOpenedIsNotSaved() {
        val model = signedInCustomer()
        model.refreshPlaces()
        idle()
        val home = model.savedHomes.first()
        val projection = publicPinEditorProjection(home, home.id, FakeFixtures.HOUSEHOLD_ID, FakeFixtures.HOUSEHOLD_ID, false)!!
        // The server's public pin moves after the projection was taken, so the editor's
        // expectation no longer matches.
        backend.fakeHomes[0] = backend.fakeHomes[0].copy(publicPinSet = true, publicLat = 23.5899, publicLng = 58.1626)
        var result: Boolean? = null

        model.edit(home.id, PublicPinSaveChoice.Reset, projection) { result = it }
        idle()

        assertEquals(false, result)
        // The whole edit is refused, not only the pin: the backend keeps the label it had before.
        assertEquals(FlowModel.PublicPinSaveError.PlaceChanged, model.placesPublicPinError)
        assertEquals("Villa · Al Khoud 6", backend.fakeHomes[0].label)
    }

    @Test
    fun aContextSwitchDropsThePlacesOfTheContextLeftAndTheirWrites() {
        val model = signedInCustomer()
        model.refreshPlaces()
        idle()
        assertTrue(model.savedHomes.isNotEmpty())
        // The epoch and authority are taken before the switch, as a pending write would hold them.
        val epoch = model.placesEpoch
        val authority = model.currentSavedHomesAuthority()!!

        // Not through the switcher: the model follows the active context on its own.
        backend.contexts.switchTo(FakeFixtures.maricelContext)
        idle()

        assertTrue(model.savedHomes.isEmpty())
        // A write scoped to the snapshot taken before the switch no longer counts as current.
        assertFalse(model.placesWriteCurrentScoped(epoch, authority.userId, authority.householdId, authority.authGeneration, authority.contextKey))
        // A read claimed under the old household publishes nothing.
        assertEquals(null, model.beginSavedHomesRead(authority, claimSnapshot = true))
    }
}
