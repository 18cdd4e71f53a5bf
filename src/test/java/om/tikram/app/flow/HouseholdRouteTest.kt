/*
 * Compose tests of the household screens run against a signed-in fake. The first test makes the
 * fixture home owned by the customer and walks the invite wizard by its tags: home, invite, role,
 * continue, permissions, create link. It then reads the invitations back from the fake. The second
 * test presets an unknown join code on the model and expects HouseholdJoinRoute to say the link is
 * invalid and to offer no Join.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import om.tikram.app.navigation.RoleNav
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HouseholdRouteTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun theOwnerInvitesFamilyToAHomeAndGetsALinkToShare() {
        val backend = FakeTikramBackend()
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        // The owner role on the fixture home is what the invite steps are expected to require.
        backend.fakeHomes[0] = FakeFixtures.home.copy(myRole = "owner")
        val model = FlowModel(context, MemorySessionStore(), backend)
        // This RoleNav has empty callbacks and returns "en" as its language, so navigation has no
        // effect in the test.
        val nav = RoleNav({}, {}, {}, {}, { "en" }, {})

        compose.setContent { TikramTheme(dark = false) { HouseholdRoute(model, nav) } }

        compose.onNodeWithTag("home-${FakeFixtures.HOME_ID}").performClick()
        compose.onNodeWithText("No one else has access to this home.").assertExists()
        compose.onNodeWithTag("household-invite").performClick()
        compose.onNodeWithTag("role-Family").performClick()
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithTag("perms-continue").performClick()
        compose.onNodeWithTag("invite-create-link").performClick()
        // The share button appears only after the fake has created the link.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Share on WhatsApp") > 0 }

        val sent = runBlocking { backend.home.invitations(FakeFixtures.HOUSEHOLD_ID) }
        // The Family choice is expected to be sent with the role "member", for the tapped home.
        assertEquals(listOf("member"), sent.map { it.role })
        assertEquals(FakeFixtures.HOME_ID, sent.single().homeId)
    }

    @Test
    fun aJoinCodeTheServerDoesNotKnowSaysSoAndOffersNoJoin() {
        val backend = FakeTikramBackend()
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        val model = FlowModel(context, MemorySessionStore(), backend)
        // The code carries spaces on both sides, and the fake is expected not to know it.
        model.householdInviteCode = " INV-404 "

        compose.setContent { TikramTheme(dark = false) { HouseholdJoinRoute(model, RoleNav({}, {}, {}, {}, { "en" }, {})) } }

        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("This invite link isn't valid.") > 0 }
        // A count of 0 shows no Join node at all, which onNodeWithText could not show without
        // throwing.
        assertEquals(0, compose.onAllNodesWithTextCount("Join"))
    }

    /**
     * This counts matching nodes and returns 0 when there are none, so waits and assertions can
     * test for absence.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String): Int =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
