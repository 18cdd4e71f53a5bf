/*
 * Compose and Robolectric tests cover the jobs list: opening a job, deleting a request, and a
 * delete refused because the job moved on. askedAndInviting signs the fixture customer in, grants
 * the consent, sends one ask on a model, and then marks a round started on the fake. The delete
 * tests then check the model's thread id and notice, and the fake's deletedJobRefs. Each test
 * builds its own fake, so no state carries over.
 */
package om.tikram.app.flow

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import om.tikram.app.R
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.model.AiConsent
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.TikramTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobsListTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aJobOnTheWayInTheListOpensItsTracking() {
        val backend = FakeTikramBackend()
        // The job is awarded and en route, the state whose list row should open tracking.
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
        // Tapping the row sets the model's jobId and followed status before it opens tracking.
        assertEquals("en_route", model.followed)
    }

    /** A customer whose ask in the household thread became the walk-through's job, now inviting. */
    private fun askedAndInviting(backend: FakeTikramBackend): FlowModel {
        runBlocking { backend.session.verifyOtp(FakeFixtures.SALIM_PHONE, FakeFixtures.OTP_CODE, "customer") }
        backend.consents[AiConsent.KIND] = true
        val model = FlowModel(context, MemorySessionStore(), backend)
        // The ask goes out in the household thread, whose id the delete tests read.
        model.send("The AC is dripping in the majlis", null, true) {}
        shadowOf(Looper.getMainLooper()).idle()
        // The round is marked started only after the ask, so the job lists as inviting.
        backend.roundStarted = true
        return model
    }

    @Test
    fun aRequestDeletedFromTheListLeavesItAndDropsTheAskCarriedOnItsThread() {
        val backend = FakeTikramBackend()
        val model = askedAndInviting(backend)
        assertEquals("thread-salim", model.threadId)

        compose.setContent { TikramTheme(dark = false) { JobsRoute(model, go = {}, root = {}) } }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Cancel request")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Cancel request").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Yes, cancel request")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Yes, cancel request").performScrollTo().performClick()
        val title = "Clear the concealed AC drain"
        // The test waits until the job's title has left the list.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isEmpty() }

        // Only the fixture's job reference was deleted, and the model dropped the thread the ask
        // was carried on.
        assertEquals(setOf("4821"), backend.deletedJobRefs)
        assertNull(model.threadId)
    }

    @Test
    fun aJobThatMovedOnBeforeTheDeleteIsKeptWithANotice() {
        val backend = FakeTikramBackend()
        val model = askedAndInviting(backend)
        // This snapshot is taken while the job is still inviting.
        val listed = backend.jobState.value
        // The job moves on to en route after the list was read, so the delete is made with an
        // out-of-date view.
        backend.setJob("en_route", "on_the_way")
        var deleted: Boolean? = null

        // The callback reports false for a delete that did not happen.
        model.deleteJob(listed) { deleted = it }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(false, deleted)
        assertEquals(R.string.jobs_delete_changed, model.notice?.res)
        // The thread is kept and nothing is deleted on the fake. The model only sets the notice.
        assertEquals("thread-salim", model.threadId)
        assertEquals(emptySet<String>(), backend.deletedJobRefs)
    }
}
