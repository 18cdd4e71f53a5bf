/*
 * Pins down the pure rules behind the places editor: whether a typed wilayat is accepted, what
 * wilayat value a patch carries, which public-pin save choice a given edit produces, how switching
 * a place's kind rewrites its draft, and which role and flag combinations leave the places UI
 * editable. Each test calls the top-level rule functions directly with fixed inputs, with no
 * Android runtime. The two fields below are the shared fixtures: one catalogue entry and one
 * pin-editor projection whose exact pin sits at 23.5896, 58.1627 with a 500 m limit.
 */
package om.tikram.app.feature.places

import om.tikram.app.data.model.HomeRights
import om.tikram.app.flow.HouseholdRole
import om.tikram.app.flow.placesUiEditable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaceRulesTest {
    /**
     * The only catalogue entry the tests use, with the id "seeb".
     */
    private val seeb = PlaceWilayatOption("seeb", "Seeb", "السيب", 1)
    /**
     * Exact and current pins start equal. The 500 is the distance limit that the TooFar result
     * reports back as maxM.
     */
    private val projection = PublicPinEditorProjection(
        "home-1", MapPin(23.5896, 58.1627), MapPin(23.5896, 58.1627), false, 500, "owner",
        HomeRights(true, false, true, true, true, true),
    )

    @Test
    fun aWilayatMustResolveUnlessAnEditLeavesTheStoredOneAsItWas() {
        // Blank input resolves to nothing, even against a non-empty catalogue.
        assertFalse(selectedPlaceWilayatIsValid(listOf(seeb), " "))
        // Prefixed text in a different case still resolves to the "seeb" entry.
        assertTrue(selectedPlaceWilayatIsValid(listOf(seeb), "Wilayat seeb"))
        // Without the catalogue a new place has no wilayat to pass; an unchanged stored one does.
        assertFalse(selectedPlaceWilayatIsValid(emptyList(), "Seeb"))
        assertTrue(selectedPlaceWilayatIsValid(emptyList(), "Seeb", originalForUnchangedEdit = "Seeb"))
        // "SEEB" against the stored "seeb" counts as unchanged, so the patch carries null and
        // leaves the stored value alone.
        assertNull(placeWilayatPatchValue(listOf(seeb), "SEEB", "seeb"))
        // A name outside the catalogue is passed through trimmed rather than dropped.
        assertEquals("Bawshar", placeWilayatPatchValue(listOf(seeb), " Bawshar ", "seeb"))
    }

    @Test
    fun thePublicPinChoiceResetsKeepsSetsOrRefusesByDistance() {
        val exact = projection.exactPin
        // With no projection, there is nothing to save a public pin against.
        assertEquals(PublicPinSaveChoice.Unavailable, publicPinSaveChoice(null, exact, false, exact, true, false))
        // The last flag set yields Reset, even though the pin at 24.0, 58.0 is tens of kilometres
        // from the exact pin.
        assertEquals(PublicPinSaveChoice.Reset, publicPinSaveChoice(projection, exact, false, MapPin(24.0, 58.0), true, true))
        // This uses the patch variant, where a true third argument with no new pin keeps the
        // public pin as it is.
        assertEquals(PublicPinSaveChoice.Keep, publicPinPatchChoice(projection, exact, true, null, false, false))
        // Moving 0.0004° north and 0.0003° east is about 44 m plus 31 m, roughly 54 m, well inside
        // 500 m, so the pin is set as given.
        assertEquals(PublicPinSaveChoice.Set(MapPin(23.5900, 58.1630)), publicPinSaveChoice(projection, exact, false, MapPin(23.5900, 58.1630), true, false))
        // A move of 0.0104° of latitude alone is about 1,160 m, past the 500 m limit, so the
        // choice is TooFar.
        val far = publicPinSaveChoice(projection, exact, false, MapPin(23.60, 58.1627), true, false) as PublicPinSaveChoice.TooFar
        assertEquals(500, far.maxM)
        assertTrue(far.distanceM > 500)
    }

    @Test
    fun switchingKindDropsTheBusinessFieldsAndOnlyEditorsWithAuthorityMayEdit() {
        val business = PlaceDraft("Shop", "Noor", SavedPlaceKind.Business, businessSubtype = BusinessPlaceSubtype.Shop)
        // Switching to Home keeps the name "Shop" but blanks the second field and drops the
        // business subtype.
        assertEquals(PlaceDraft("Shop", "", SavedPlaceKind.Home), business.selectKind(SavedPlaceKind.Home))
        // Selecting the kind the draft already has returns an equal draft, so no business field is
        // lost.
        assertEquals(business, business.selectKind(SavedPlaceKind.Business))
        // With every flag true, Member may edit and Staff may not; Owner is refused as soon as the
        // last flag is false.
        assertTrue(placesUiEditable(HouseholdRole.Member, true, true, true))
        assertFalse(placesUiEditable(HouseholdRole.Staff, true, true, true))
        assertFalse(placesUiEditable(HouseholdRole.Owner, true, true, false))
        // A first place needs no household authority yet.
        assertTrue(placesUiEditable(null, false, true, false))
    }
}
