package om.tikram.app.feature.feedback

import android.util.Log
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import om.tikram.app.data.repo.newId
import om.tikram.app.data.session.SessionStore
import om.tikram.app.media.OwnerErasureFence

/**
 * Disk-backed queue of feedback reports; writes are serialised by storageLock, and sends are
 * scheduled only for the active owner.
 */
class FeedbackOutbox(
    dir: File,
    private val scheduler: (delayS: Long) -> Unit,
    senderFactory: () -> FeedbackSender,
    session: () -> SessionStore,
    /** The active feedback identity, or null when nobody is signed in. */
    private val identity: () -> FeedbackOwner? = { defaultIdentity()
    },
    /** Runs the action only while the given owner is still the active identity. */
    private val commitIfCurrent: (FeedbackOwner, () -> Unit) -> Boolean = { owner, action ->
        if (identity() == owner) { action(); true } else false
    },
    /** Current app versionCode. */
    private val appVersion: () -> Int = { 0 },
    /** Erasure fence for owner replacement and sign-out. */
    private val erasureFence: OwnerErasureFence = OwnerErasureFence(File(dir, "owner-erasure")),
) {

    /** The queue directory, canonicalised at construction; falls back to the absolute path. */
    private val dir: File = runCatching { dir.canonicalFile }.getOrElse { dir.absoluteFile }

    // SupervisorJob keeps one failed submit coroutine from cancelling the scope for later submits.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Guards queue I/O. */
    private val storageLock = Mutex()

    /** Allows one drain run at a time. */
    private val drainLock = Mutex()

    /** Latest outcome per report id. */
    private val state =
        MutableStateFlow<Map<String, ReportOutcome>>(emptyMap())
    val outcomes: StateFlow<Map<String, ReportOutcome>> = state.asStateFlow()

    /** Ownerless pre-auth namespace, installed once and kept in a marker file. */
    @Synchronized
    fun preAuthOwner(): String {
        // The marker is written inside dir, so the directory must exist before writeText runs.
        dir.mkdirs()
        val marker = File(dir, "pre-auth-owner")
        // Only a 36-character hex-and-hyphen id is reused. A missing, empty or malformed marker
        // gets a fresh id, and only that fresh id is written back because the also binds to
        // newId().
        val existing = if (marker.isFile) marker.readText().trim() else null
        val install =
            existing?.takeIf { it.matches(Regex("[0-9a-fA-F-]{36}")) } ?: newId()
                .also { marker.writeText(it) }
        return "pre-auth:$install"
    }

    // Volatile so a replaced factory is seen by coroutines running on IO threads.
    @Volatile
    var senderFactory: () -> FeedbackSender = senderFactory

    @Volatile
    var session: () -> SessionStore = session

    fun submit(report: QueuedReport, screenshot: ByteArray) {
        // Publish Sending before the scope hop so the outcome map already shows the report as working.
        publish(ReportOutcome(report.id, ReportOutcome.State.Sending, owner = report.owner))
        scope.launch {
            // An unwritable queue is reported as a permanent rejection.
            try {
                storageLock.withLock { write(report.copy(stored = true), screenshot) }
            } catch (e: IOException) {
                Log.w(TAG, "report ${report.id} could not be written", e)
                publish(
                    ReportOutcome(
                        report.id,
                        ReportOutcome.State.Rejected,
                        code = "disk",
                        message = e.message,
                        owner = report.owner,
                    ),
                )
                // A report that never reached disk is neither scheduled nor flushed.
                return@launch
            }
            // Schedule for the reporter.
            scheduleIfSendable(report)
            flushNow()
        }
    }

    /** Stores the report on the IO dispatcher, then schedules it and starts a flush. */
    suspend fun storeAndSchedule(report: QueuedReport, screenshot: ByteArray) {
        // The caller suspends until the report is on disk, so scheduling never runs ahead of the
        // write.
        withContext(Dispatchers.IO) {
            storageLock.withLock { write(report.copy(stored = true), screenshot) }
        }
        scheduleIfSendable(report)
        flush()
    }

    /** Schedules the report only when its owner is the active identity and a session token exists. */
    private fun scheduleIfSendable(report: QueuedReport) {
        // With nobody signed in the report stays stored but unscheduled.
        val current = identity() ?: return
        if (
            current.userId == report.owner && session().accessToken != null
        ) {
            scheduleIfEligible(current, 0)
        }
    }
}
