/*
 * Tests the problem picker on FlowModel against the fake backend, with a customer already signed
 * in. Each test opens the picker with openProblem and walks a problem tree through pickProblem,
 * pickerBack, pickSomethingElse or the equipment picker calls. It then checks the route written
 * through go and the fields that the Describe, safety and equipment steps read. The first test
 * drives the composed screen over the app's own catalogue. The others call the model directly with
 * the small tree parsed below, so their ids differ from the catalogue's.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import om.tikram.app.feature.ask.ProblemTree
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProblemPickerTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = FakeTikramBackend()
    private val model = FlowModel(context, MemorySessionStore(), backend)
    /**
     * Compose state, so the content set in the first test recomposes when go changes the route. It
     * starts empty, so nothing is composed until a route is written.
     */
    private var route by mutableStateOf("")
    private val go: (String) -> Unit = { route = it }

    /** A category with an item and its problem, and one with a gas problem. */
    private val tree = ProblemTree.parse(
        """{"categories":[
          {"id":"ac","tile":"ac","label":{"en":"AC"},"children":[
            {"id":"ac.unit","label":{"en":"AC unit"},"children":[{"id":"ac.unit.not-cooling","label":{"en":"Not cooling"}}]}]},
          {"id":"appliances","tile":"appl","label":{"en":"Appliances"},"children":[
            {"id":"appliances.gas-smell","label":{"en":"Smell of gas"},"cue":"gas"}]}]}""",
    )

    init {
        // verifyOtp suspends, hence runBlocking. It runs once per test instance, before any test
        // body, so every test acts as this signed-in customer.
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
    }

    @Test
    fun aProblemPickedFromTheCatalogueOpensItsDescribeEntry() {
        // A null parent opens the picker at its top level of categories, the level at which
        // pickerParentId reads null in the back test.
        model.openProblem(go, null)
        compose.setContent {
            TikramTheme(dark = false) {
                // The picker is composed only while the route is ak-problem, so the assertions
                // below also show that openProblem set that route.
                if (route == "ak-problem") ProblemPickerRoute(model, { route = "back" }, go)
            }
        }
        compose.onNodeWithText("Which service?").assertExists()
        // A category shows the code's own name for its id, not the id or its home tile's id.
        compose.onNodeWithText("Plumbing").assertExists()
        // An empty list proves that no node anywhere shows the raw tile id as text, not just that
        // one node lacks it.
        assertTrue(compose.onAllNodesWithText("plumb").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("AC").performClick()
        compose.waitForIdle()
        // Tapping a category keeps the picker open one level down, with the category's id as the
        // parent, instead of routing away.
        assertEquals("ac", model.pickerParentId)
        compose.onNodeWithText("Not cooling").performClick()
        compose.waitForIdle()

        assertEquals("ak-describe", route)
        // The app's catalogue gives this leaf the path ac.not_cooling, unlike the hand tree's
        // ac.unit.not-cooling, and the Describe entry is marked as still to be filled.
        assertEquals("ac.not_cooling", model.askProblemPath)
        assertTrue(model.describeEntryRequired)
    }

    @Test
    fun backClimbsOnePageAtATimeAndSomethingElseAsksInTheShownCategory() {
        var left = false
        // The picker opens inside the ac category, so two backs are needed to reach the top level.
        model.openProblem(go, "ac")
        // ac.unit has children, so picking it moves the picker down a level and writes no route.
        model.pickProblem(tree, "ac.unit", go, null)
        assertEquals("ac.unit", model.pickerParentId)

        model.pickerBack(tree) { left = true }
        assertEquals("ac", model.pickerParentId)
        model.pickerBack(tree) { left = true }
        // At the top level the parent is null and the route is still the picker's own.
        assertNull(model.pickerParentId)
        assertEquals("ak-problem", route)
        model.pickerBack(tree) { left = true }
        // Only a back from the top level calls the leave callback.
        assertTrue(left)

        model.pickerParentId = "ac.unit"
        // The parent is set by hand to an item, yet the category asserted below is its top-level
        // ancestor ac, with no problem path, since no leaf was picked.
        model.pickSomethingElse(tree, go, null)
        assertEquals("ak-describe", route)
        assertEquals("ac", model.category)
        assertNull(model.askProblemPath)
    }

    @Test
    fun aGasProblemStopsOnTheSafetyCardWithThePickersWordsAndAnOrdinaryOneDoesNot() {
        model.openProblem(go, "appliances")
        // This leaf carries cue gas, so it routes to the safety card instead of Describe. The
        // safety text is the leaf's own label and the class is the cue.
        model.pickProblem(tree, "appliances.gas-smell", go, null)
        assertEquals("ak-safety", route)
        assertEquals("Smell of gas", model.pickerSafetyText)
        assertEquals("gas", model.pickerSafetyClass)
        assertEquals("appliances.gas-smell", model.askProblemPath)

        model.openProblem(go, "ac.unit")
        // Opening again and picking an ordinary leaf clears the safety text left by the gas pick
        // and sets the category from the leaf's top-level ancestor.
        model.pickProblem(tree, "ac.unit.not-cooling", go, null)
        assertEquals("ak-describe", route)
        assertNull(model.pickerSafetyText)
        assertEquals("ac", model.category)
    }

    @Test
    fun aProblemWithEquipmentAsksItsTypeThenBrandAndBackOrSkipGoOn() {
        // Only split-ac has a brand, so only that type should lead on to a brand stage.
        val brands = listOf(EquipmentBrandChoice("Acme", EquipmentBrandEvidence.CURRENT))
        // Types are keyed by the item id ac.unit and none by leaf id, so the leaf
        // ac.unit.not-cooling picks up its parent item's two types.
        val pinned = PinnedEquipmentCatalog(
            source = "", sourceCommit = "",
            typeIdsByItemId = mapOf("ac.unit" to listOf("split-ac", "window-ac")),
            typeIdsByLeafId = emptyMap(),
            typesById = mapOf(
                "split-ac" to EquipmentResearchType("split-ac", brands),
                "window-ac" to EquipmentResearchType("window-ac", emptyList()),
            ),
        )
        // The picker calls below take this projection of the tree and the pinned catalogue, while
        // pickProblem takes the pinned catalogue itself.
        val catalog = projectEquipmentRouteCatalog(tree, pinned)
        model.openProblem(go, "ac.unit")
        // With a catalogue given instead of null, picking a leaf that has types opens an equipment
        // session at its type stage instead of routing.
        model.pickProblem(tree, "ac.unit.not-cooling", go, pinned)
        assertEquals(EquipmentPickerStage.TYPE, model.equipmentPickerSession?.stage)

        // A type with brands leads to the brand stage; back returns to the types.
        model.selectEquipmentPickerType(catalog, "split-ac")
        model.continueEquipmentPicker(tree, catalog, emptyMap(), go)
        assertEquals(EquipmentPickerStage.BRAND, model.equipmentPickerSession?.stage)
        // Cancelling at the brand stage steps back to the type stage and keeps the session open.
        model.cancelEquipmentPicker(tree) { route = "back" }
        assertEquals(EquipmentPickerStage.TYPE, model.equipmentPickerSession?.stage)

        // Skipping goes on to the problem's Describe entry as if nothing was asked.
        model.skipEquipmentPicker(tree, go)
        assertNull(model.equipmentPickerSession)
        assertEquals("ak-describe", route)
        // Skipping still records the picked leaf as the problem path.
        assertEquals("ac.unit.not-cooling", model.askProblemPath)
    }
}
