package om.tikram.app.feature.feedback

import android.content.Context
import java.io.File

/**
 * Captures the last uncaught exception so it can ride along with a later feedback report.
 *
 * The trace is persisted from the uncaught-exception handler and folded into the trail by
 * [restore]. Writing must never itself crash, or it masks the original error.
 */
internal object FeedbackCrashLog {

    private const val FILE = "last-crash.txt"

    @Volatile
    private var installed = false

    fun install(context: Context) {
        // A second install would wrap this handler around itself and save each crash twice.
        if (installed) return
        installed = true
        // Application context, since the handler outlives any activity passed in.
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                write(app, error)
            } catch (_: Throwable) {
                // never mask the original crash
            }
            // Runs after saving, so the earlier handler still sees the crash.
            previous?.uncaughtException(thread, error)
        }
    }

    /** Folds a previously persisted crash into the breadcrumb trail, then discards it. */
    fun restore(context: Context) {
        val file = file(context)
        if (!file.isFile) return
        val record = try {
            parse(file.readText())
        } catch (_: Throwable) {
            null
        }
        // Deleted even when parsing failed, so a bad file is not reread on every launch.
        try {
            file.delete()
        } catch (_: Throwable) {
            // ignore
        }
        record?.let(FeedbackTrail::remember)
    }

    private fun write(app: Context, error: Throwable) {
        val route = FeedbackTrail.currentRoute().orEmpty()
        val message = error.message?.let { FeedbackTrail.scrub(it, FeedbackTrail.MESSAGE_MAX) }.orEmpty()
        // Only the top 12 frames are kept, bounding the file size.
        val stack = error.stackTrace.take(FeedbackTrail.STACK_LINES).joinToString("\n") {
            "at ${it.className}.${it.methodName}(${it.fileName ?: "?"}:${it.lineNumber})"
        }
        val file = file(app)
        file.parentFile?.mkdirs()
        // One value per line: time, exception type, route, message, then the stack lines.
        file.writeText(
            listOf(System.currentTimeMillis().toString(), error.javaClass.name, route, message, stack)
                .joinToString("\n"),
        )
    }

    private fun parse(text: String): ErrorRecord? {
        val lines = text.split('\n')
        // Time, type, route and message must be present; stack lines may be absent.
        if (lines.size < 4) return null
        return ErrorRecord(
            atMs = lines[0].toLongOrNull() ?: 0L,
            className = lines[1],
            route = lines[2].ifEmpty { null },
            stack = lines.drop(4).filter { it.isNotBlank() },
            message = lines[3].ifEmpty { null },
            onScreen = false,
        )
    }

    private fun file(context: Context): File =
        File(File(context.applicationContext.filesDir, "feedback"), FILE)
}
