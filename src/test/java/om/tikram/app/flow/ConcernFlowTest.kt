/*
 * Files a concern about a job through FlowModel and checks the receipt, that sending has finished,
 * and that contact with that job's pro is then blocked. It also checks that arming a new concern
 * afterwards starts with an empty draft and no receipt. The concern is armed first, its text
 * edited, then sent, and the main looper is idled so the backend reply is applied before the
 * asserts.
 */
package om.tikram.app.flow

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import om.tikram.app.data.fake.FakeFixtures
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import om.tikram.app.design.AvatarKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConcernFlowTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aConcernFiledAboutAJobIsReceiptedAndBlocksContactWithTheJobAndItsPro() {
        val model = FlowModel(context, MemorySessionStore(), FakeTikramBackend())
        val job = FakeFixtures.job("in_progress", "working")
        // Arming ties the concern to this job and its pro; the text is edited only after that.
        armJobConcern(model, job, "Suresh", "Cool Air", AvatarKind.Suresh)
        model.editConcernText("He left the drain open")

        model.sendConcern()
        // Sending is queued on the main looper; idling applies the backend's reply.
        shadowOf(Looper.getMainLooper()).idle()

        // The receipt exists only after the reply, so the `!!` also asserts that one arrived.
        assertTrue(model.concernAck!!.logKept)
        assertFalse(model.concernSending)
        // The concern just filed is what blocks contact for this job.
        assertTrue(jobContactBlocked(model, job))
        // Opening another concern starts from an empty draft.
        armOfferConcern(model, null, "tech-other", "ac", AvatarKind.Company)
        assertEquals("", model.concernText)
        assertEquals(null, model.concernAck)
    }
}
