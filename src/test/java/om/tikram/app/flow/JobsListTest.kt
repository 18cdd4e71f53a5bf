package om.tikram.app.flow

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsListTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aJobOnTheWayInTheListOpensItsTracking() {
        val backend = FakeTikramBackend()
        backend.awarded = true
        backend.setJob("en_route", "on_the_way")
        val model = FlowModel(context, MemorySessionStore(), backend)
        val opened = mutableListOf<String>()

        compose.setContent { TikramTheme(dark = false) { JobsRoute(model, go = { opened += it }, root = {}) } }
        val title = "Clear the concealed AC drain"
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(title).performClick()

        assertEquals(listOf("jb-tracking"), opened)
        assertEquals(FakeFixtures.JOB_ID, model.jobId)
        assertEquals("en_route", model.followed)
    }
}
