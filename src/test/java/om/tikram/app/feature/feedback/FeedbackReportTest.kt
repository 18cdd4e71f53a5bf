/*
 * Drives FeedbackOutbox with a sender that wraps FakeFeedbackSender and can be switched offline.
 * The results are read through the outbox's outcomes and through MyReports. Reports are stored
 * with storeAndSchedule, and flushNow then sends them directly with retry scheduling off. The fake
 * backend's sign-in or sign-out sets the session that the outbox reads.
 */
package om.tikram.app.feature.feedback

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.session.MemorySessionStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.test.core.app.ApplicationProvider

/**
 * A report through the outbox the bug tab and the shake hand it to: posted through the sender
 * for the owner signed in on the fake backend and listed in My reports; held while offline or
 * without a session.
 */
@RunWith(RobolectricTestRunner::class)
class FeedbackReportTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Every queued report is stamped with this owner's userId, and identity hands the outbox the
     * same owner.
     */
    private val owner = FeedbackOwner("user-salim", 1)
    private val session = MemorySessionStore()
    private val backend = FakeTikramBackend(sessionStore = session)
    private var offline = false

    /** The fake server, behind a connection that can drop. */
    private val server = FakeFeedbackSender()
    /**
     * Delegates everything to the fake sender except postFor, which throws IOException while
     * offline is set, as a dropped connection would.
     */
    private val sender = object : FeedbackSender by server {
        override suspend fun postFor(body: FeedbackIn, owner: FeedbackOwner): FeedbackReceipt {
            if (offline) throw IOException("offline")
            return server.postFor(body, owner)
        }
    }

    private val outbox = FeedbackOutbox(
        dir = File(app.filesDir, "feedback-test"),
        scheduler = {},
        senderFactory = { sender },
        session = { session },
        identity = { owner },
    )

    private fun report(id: String, text: String) = QueuedReport(id, System.currentTimeMillis(), text, owner = owner.userId)

    /**
     * Signs in through the fake backend, which writes the session into the shared store that the
     * outbox reads.
     */
    private fun signIn() = runBlocking { backend.session.verifyOtp("+96891234567", "123456", "customer") }

    private fun rows(): List<Pair<String, MyReportStage>> = runBlocking {
        (MyReports.load(outbox) as MyReportsLoad.Loaded).rows.map { it.text to it.stage }
    }

    @Test
    fun aReportOfTheSignedInOwnerIsPostedAndListedInMyReports() = runBlocking {
        signIn()
        outbox.storeAndSchedule(report("r-1", "The list does not scroll"), null)
        outbox.flushNow(scheduleRetries = false)

        assertEquals(listOf("The list does not scroll" to MyReportStage.Received), rows())
    }

    @Test
    fun aReportSentOfflineWaitsOnThePhoneAndGoesOnTheNextFlush() = runBlocking {
        signIn()
        offline = true
        outbox.storeAndSchedule(report("r-2", "Pay button does nothing"), null)
        val pass = outbox.flushNow(scheduleRetries = false)

        // The IOException leaves the report waiting and makes the pass ask for a retry; the next
        // flush, made after offline is cleared, delivers it.
        assertEquals(true, pass.retry)
        assertEquals(ReportOutcome.State.Waiting, outbox.outcomes.value["r-2"]?.state)
        assertEquals(listOf("Pay button does nothing" to MyReportStage.Waiting), rows())

        offline = false
        outbox.flushNow(scheduleRetries = false)
        assertEquals(listOf("Pay button does nothing" to MyReportStage.Received), rows())
    }

    @Test
    fun afterSignOutTheReportWaitsForSignIn() = runBlocking {
        signIn()
        backend.session.signOut()
        outbox.storeAndSchedule(report("r-3", "Map is blank"), null)
        outbox.flushNow(scheduleRetries = false)

        // With no session the report is not sent, and its outcome gives sign-in as the reason it
        // waits.
        assertEquals(ReportOutcome.WAIT_SIGN_IN, outbox.outcomes.value["r-3"]?.reason)
        assertEquals(listOf("Map is blank" to MyReportStage.Waiting), rows())
    }
}
