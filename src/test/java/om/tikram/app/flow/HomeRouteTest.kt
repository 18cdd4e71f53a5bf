/*
 * Compose tests cover the home screen and the RightsWait gate. The first test signs in, marks a
 * round started on the fake, and checks that the care tile, the open request row and the home
 * label appear. The second test sets the model's role access directly and changes the route
 * through a mutable state. It expects RightsWait to hide its content for a pending guest on a
 * payment route, and to show the content for staff on a route without prices.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeRouteTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun theHomeShowsTheTilesTheOpenRequestAndTheHouseholdsHome() {
        val backend = FakeTikramBackend()
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        // With a round marked started, the screen is expected to list the fixture job as an open
        // request tagged by its id.
        backend.roundStarted = true
        val model = FlowModel(context, MemorySessionStore(), backend)

        compose.setContent { TikramTheme(dark = false) { HomeRoute(model, {}, {}) } }

        // The screen is waited on until the care task's title shows, so the other nodes exist
        // before the assertions.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Clear the concealed AC drain").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("home-tile-ac").assertExists()
        compose.onNodeWithTag("home-request-${FakeFixtures.JOB_ID}").assertExists()
        compose.onNodeWithText(FakeFixtures.home.label!!).assertExists()
    }

    @Test
    fun aRouteTheContextMayNotOpenWaitsAndItsContentIsNotShown() {
        val model = FlowModel(context, MemorySessionStore(), FakeTikramBackend())
        // The test expects pending guest access on "pay-accept" to keep the content hidden.
        model.roles.access = pendingHouseholdAccess(HouseholdRole.Guest)
        val route = mutableStateOf("pay-accept")

        compose.setContent { TikramTheme(dark = false) { RightsWait(model, route.value) { Text("money") } } }
        compose.onNodeWithText("money").assertDoesNotExist()

        // Staff never see prices; a route without prices opens.
        model.roles.access = householdAccess(HouseholdRole.Staff, null)
        // Changing the state recomposes the same content with the new route, without another
        // setContent.
        route.value = "rn-me"
        compose.onNodeWithText("money").assertExists()
    }
}
