/*
 * Walks the owner's business setup pages for a newly created business on the fake backend:
 * removing the last service area, pinning the business location from a shadow GPS fix, saving
 * which services are offered, and a save that clashes with a change from elsewhere. Before each
 * test, the customer signs in, adds a business and switches into its pro context. Results are read
 * back through checklist(), which loads coverage from the backend each time it is called. The UI
 * steps poll with waitUntil because saves finish asynchronously.
 */
package om.tikram.app.flow

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.model.MerchantCapabilitiesIn
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import om.tikram.app.feature.roles.BusinessCoverageSetup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The owner's business setup pages on the fake backend, read back as the leads checklist reads them. */
@RunWith(RobolectricTestRunner::class)
class BusinessSetupTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Backend and model are rebuilt for each test, so the business created in the setup is always
     * new.
     */
    private val backend = FakeTikramBackend()
    private val model = FlowModel(context, MemorySessionStore(), backend)

    /**
     * Runs queued main-thread work so each model call in the setup has finished before the next
     * depends on it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The checklist's where and location steps as the leads board reads them now. */
    private fun checklist() = coverageSetup(runBlocking { loadCoverage { backend.pro.merchantCoverage() } })

    @Before
    fun ownANewBusiness() {
        // The business is added as a signed-in customer; switching to its pro context afterwards
        // is what the setup routes expect.
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        model.addProTradeName = "Al Noor"
        model.addProKind = "omani_independent"
        // The empty block is the completion callback; idle() below is what waits for the add to
        // land.
        model.submitAddPro {}
        idle()
        // Single() asserts that the add produced exactly one pro context, and that context is the
        // one selected.
        model.selectContext(backend.contexts.contexts.value.single { it.kind == "pro" }.key) {}
        idle()
    }

    @Test
    fun theOwnerRemovesTheLastAreaAndTheWhereStepIsNeededAgain() {
        // A fresh business starts with its areas saved, so there is an area to remove.
        assertEquals(BusinessCoverageSetup.Saved, checklist().first)

        compose.setContent { TikramTheme(dark = false) { BusinessWhereRoute(model) {} } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Seeb").fetchSemanticsNodes().isNotEmpty() }
        // onNode requires exactly one toggleable match, so this also asserts that the page lists a
        // single area.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Save areas").performClick()

        // Each poll reloads coverage from the backend, so this passes only once the save has
        // really emptied the areas.
        compose.waitUntil(5_000) { checklist().first == BusinessCoverageSetup.Required }
    }

    @Test
    fun theOwnerPinsTheBusinessLocationAndTheStepIsSaved() {
        val app = context as Application
        // Without the fine-location grant, the route could not read the shadow GPS fix set below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.5880; longitude = 58.3829; time = System.currentTimeMillis() }
        // This becomes the last known GPS location the route can read when the map pin is set.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        // The location step starts out unsaved, so the save below is what changes it.
        assertEquals(BusinessCoverageSetup.Required, checklist().second)

        compose.setContent { TikramTheme(dark = false) { BusinessLocationRoute(model) {} } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Set pin on map").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Set pin on map").performClick()
        // The confirm button appears only after the pin step has produced a location.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Use this location").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Use this location").performClick()
        compose.onNodeWithText("Save location").performClick()

        compose.waitUntil(5_000) { checklist().second == BusinessCoverageSetup.Saved }
        // The stored latitude matches the shadow fix to 1e-6, so the saved pin came from the
        // device fix.
        assertEquals(23.5880, runBlocking { backend.pro.merchantCoverage() }.pin!!.lat, 1e-6)
    }

    /** Ticks AC with all its problems on the capabilities page and saves. */
    private fun saveAcServices() {
        // Waits for the capability list to load before clicking by index.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("AC").fetchSemanticsNodes().isNotEmpty() }
        // The first two toggles in page order are clicked; if the page reorders its toggles, these
        // indexes select different items.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("Save services").performClick()
    }

    @Test
    fun theOwnerSavesWhatTheBusinessDoes() {
        compose.setContent { TikramTheme(dark = false) { BusinessCapabilitiesRoute(model) {} } }
        saveAcServices()

        // The stored version reaches 1 only after this page's save, which is the signal that the
        // save landed.
        compose.waitUntil(5_000) { runBlocking { backend.pro.merchantCapabilities() }.version == 1L }
        val saved = runBlocking { backend.pro.merchantCapabilities() }
        // Both lists are compared as one pair, so a wrong trade or a wrong problem set fails the
        // same assert.
        assertEquals(listOf("hvac") to listOf("ac.leaking", "ac.not_cooling"), saved.tradeCodes to saved.nodeIds)
    }

    @Test
    fun aSaveOverAnotherDevicesSaveIsRefusedUntilThePageReloads() {
        compose.setContent { TikramTheme(dark = false) { BusinessCapabilitiesRoute(model) {} } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("AC").fetchSemanticsNodes().isNotEmpty() }
        // Writes plumbing straight to the backend after the page has loaded, so the page's later
        // save starts from an outdated copy.
        runBlocking { backend.pro.saveMerchantCapabilities(MerchantCapabilitiesIn(listOf("plumbing"), listOf("plumbing.leak")), 0, "elsewhere") }
        saveAcServices()

        compose.waitUntil(5_000) { compose.onAllNodesWithText("Your services changed", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // While the clash notice shows, the save button is gone, so the stale selection cannot be
        // resubmitted.
        assertTrue(compose.onAllNodesWithText("Save services").fetchSemanticsNodes().isEmpty())
        // Retrying reloads the page, after which saving is offered again.
        compose.onNodeWithText("Try again").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Save services").fetchSemanticsNodes().isNotEmpty() }
        // The refused AC save changed nothing; the plumbing written from outside is still stored.
        assertEquals(listOf("plumbing"), runBlocking { backend.pro.merchantCapabilities() }.tradeCodes)
    }
}
