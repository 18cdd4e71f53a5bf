package om.tikram.app.feature.feedback

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import om.tikram.app.data.TikramData
import om.tikram.app.data.fake.FakeTikramBackend
import om.tikram.app.data.live.LiveTikramBackend
import om.tikram.app.data.session.SessionStore
import om.tikram.app.media.OwnerErasureFence
import om.tikram.app.notify.ProcessSession

class FeedbackOutbox(
    private val dir: File,
    private val wake: (delayS: Long) -> Unit,
    /** The [FeedbackSender] for this build, or null when there is nothing to send with. */
    private val sender: () -> FeedbackSender?,
    @Volatile var session: () -> SessionStore,
    private val identity: () -> FeedbackOwner?,
    private val commit: (FeedbackOwner, () -> Unit) -> Boolean,
    /** The current restart ceiling in seconds, read per run. */
    private val maxAutoRestartSecs: () -> Int,
    /** The owner erasure fence this outbox is gated on. */
    private val fence: OwnerErasureFence,
) {
    /**
     * This maps a report id to its last outcome and starts empty each process.
     */
    private val state = MutableStateFlow<Map<String, ReportOutcome>>(emptyMap())

    /** A report id is safe as a file name: not blank, no surrounding whitespace,
     *  not `.` or `..`, and free of path separators and control characters. */
    private fun safeReportId(id: String): Boolean =
        id.isNotBlank() && id == id.trim() && id !in setOf(".", "..") &&
            id.none { it == '/' || it == '\\' || it.isISOControl() }

    /** True only for a regular file reached without links whose parent is [root];
     *  any I/O failure counts as unsafe. */
    private fun safeChild(file: File, root: File): Boolean =
        runCatching {
            // canonicalFile equals absoluteFile only when no symbolic link lies on the path, so a
            // linked entry fails. The parent is compared with root exactly as given, so root must
            // already be canonical for any file to pass.
            file.isFile &&
                file.canonicalFile == file.absoluteFile &&
                file.canonicalFile.parentFile == root
        }.getOrDefault(false)

    companion object {
        private const val MAX_RETRY_S = 600L

        @Volatile
        private var instance: FeedbackOutbox? = null

        /** The one per-process outbox. */
        fun get(context: Context): FeedbackOutbox =
            instance ?: synchronized(this) {
                // Double-checked locking means only the first caller builds the outbox. The
                // application context keeps the instance from holding an Activity.
                instance ?: forApp(context.applicationContext).also { instance = it }
            }

        private fun forApp(app: Context): FeedbackOutbox {
            val session = ProcessSession.get(app)
            val backend = TikramData.backend(app, session)
            // This is null for any other backend, so commit falls back to the local user and
            // generation check.
            val live = backend as? LiveTikramBackend
            return FeedbackOutbox(
                dir = File(app.filesDir, "feedback"),
                wake = { delayS -> schedule(app, delayS) },
                sender = {
                    when (backend) {
                        is LiveTikramBackend -> LiveFeedbackSender(backend.client)
                        is FakeTikramBackend -> FakeFeedbackSender()
                        else -> null
                    }
                },
                session = { session },
                identity = {
                    backend.session.state.value.let { state ->
                        state.verifiedUserId?.let { FeedbackOwner(it, state.authGeneration) }
                            ?: backend.session.preAuthFeedbackOwner()?.let {
                                (serial, generation) -> FeedbackOwner(serial, generation)
                            }
                    }
                },
                commit = { owner, write ->
                    live?.commitFeedbackIfCurrent(owner.userId, owner.generation, write)
                        ?: run {
                            // Without a live backend, write only while the same user
                            // and auth generation are still current.
                            val current = backend.session.state.value
                            val ok = current.verifiedUserId == owner.userId &&
                                current.authGeneration == owner.generation
                            // write runs only when the check passes, so false tells the caller
                            // nothing was written.
                            if (ok) write()
                            ok
                        }
                },
                maxAutoRestartSecs = { 600 },
                fence = om.tikram.app.media.OwnerErasureFence(
                    File(app.filesDir, "owner-erasure"),
                ),
            )
        }

        private fun defaultSender(app: Context): FeedbackSender? =
            TikramData.backend(app, ProcessSession.get(app)).let {
                when (it) {
                    is LiveTikramBackend -> LiveFeedbackSender(it.client)
                    is FakeTikramBackend -> FakeFeedbackSender()
                    else -> null
                }
            }

        /** The worker's wait after `failures` consecutive failed sends, in seconds:
         *  30 doubling up to 600, never below [requestedDelayS], capped at 600. */
        fun retryDelayS(failures: Int, requestedDelayS: Long = 0L): Long {
            // At most five doublings.
            val doublings = (failures.coerceAtLeast(1) - 1).coerceAtMost(5)
            var delay = 30L
            // The cap inside the loop keeps delay at or below 600 on every step.
            repeat(doublings) { delay = (delay * 2).coerceAtMost(MAX_RETRY_S) }
            // Negative requests count as zero. For example, failures 0 or 1 give 30, 3 gives 120,
            // 5 gives 480, and 6 or more give 600 because 960 is capped. A request of 900 also
            // gives 600.
            return maxOf(delay, requestedDelayS.coerceAtLeast(0L)).coerceAtMost(MAX_RETRY_S)
        }

        internal fun schedule(app: Context, delayS: Long) {
            // The initial delay is clamped to 0..600, but the policy below reads the raw delayS. A
            // negative wait therefore runs at once and keeps any run already queued.
            val request = OneTimeWorkRequest.Builder(FeedbackWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        // Network-only: a report waits for connectivity.
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setInitialDelay(delayS.coerceIn(0L, MAX_RETRY_S), TimeUnit.SECONDS)
                .addTag("tikram-feedback-send")
                .build()
            // One shared queue: a zero wait keeps an already queued run (KEEP),
            // a future wait replaces it (REPLACE).
            val policy = if (delayS > 0) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
            // A scheduling failure is logged and survivable: the reports are already
            // on disk and stay there until the next start.
            runCatching {
                // The unique work name matches the tag, so every call replaces or keeps the same
                // single send run.
                WorkManager.getInstance(app).enqueueUniqueWork("tikram-feedback-send", policy, request)
            }.onFailure { failure ->
                Log.w(
                    TAG,
                    "feedback retry not scheduled; the reports stay on disk until the next start",
                    failure,
                )
            }
        }

        private const val TAG = "FeedbackOutbox"
    }

    /** One attached screenshot. */
    private data class GuardedScreenshot(
        val admitted: Boolean,
        val bytes: ByteArray?,
    )

    private sealed class Step {
        data class Again(val delayS: Long) : Step()

        /**
         * Done carries no delay because nothing remains to send for this run.
         */
        object Done : Step()

        /** [behind]/[behindRetryAfterS] name the blocker the report waits behind. */
        data class Later(
            val delayS: Long,
            val schedule: Boolean,
            val behind: String,
            val behindRetryAfterS: Int? = null,
        ) : Step()
    }
}
