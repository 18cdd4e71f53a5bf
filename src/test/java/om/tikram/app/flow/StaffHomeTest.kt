/*
 * Checks the household staff context end to end: a customer signs in, the demo personas are
 * assumed and the staff context is chosen, recording the home route it opens. A NavHost is then
 * built on the real role destinations, starting at that route. The test looks for the home's
 * equipment summary, then opens Jobs and checks the owner's name, the Done label and the count of
 * one past visit.
 */
package om.tikram.app.flow

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import om.tikram.app.navigation.RoleNav
import om.tikram.app.navigation.roleDestinations
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The household staff's home and jobs, reached through the role graph on the fake backend. */
@RunWith(RobolectricTestRunner::class)
class StaffHomeTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = FakeTikramBackend()
    private val model = FlowModel(context, MemorySessionStore(), backend)

    @Test
    fun theStaffContextOpensItsHomeAndJobs() {
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        model.assumeDemoPersonas()
        // Lets the persona setup finish on the main looper before a context is chosen from it.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = mutableListOf<String>()
        model.selectContext(FakeFixtures.maricelContext.key!!) { opened += it }
        shadowOf(Looper.getMainLooper()).idle()
        compose.setContent {
            val nav = rememberNavController()
            TikramTheme(dark = false) {
                // last() throws if choosing the context opened no route, so the graph starts at
                // the route it opened.
                NavHost(nav, startDestination = opened.last()) {
                    roleDestinations(model) {
                        // Every navigation callback passed to RoleNav drives this one controller,
                        // with the fixed language en, so taps on the home reach the jobs screen in
                        // the same graph.
                        RoleNav({ nav.navigate(it) }, { nav.navigate(it) }, { nav.navigate(it) }, { nav.popBackStack() }, { "en" }, {})
                    }
                }
            }
        }
        // This text comes from the fake backend's fixtures.
        compose.onNodeWithText("12 AC · 2 tank · 4 heater").assertExists()
        compose.onNodeWithText("Jobs").performClick()
        // The jobs list names the household's owner and counts its past visit.
        compose.onNodeWithText("Salim").assertExists()
        compose.onNodeWithText("Done").assertExists()
        compose.onNodeWithText("1").assertExists()
    }
}
