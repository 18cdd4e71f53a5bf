package om.tikram.app.feature.feedback

import om.tikram.app.flow.Notice

/**
 * Always-on, in-memory record of what the user did and what broke: the
 * "what were they doing" half of an error report.
 *
 * Bounded and fixed-size so it is safe to leave running. All methods are
 * safe to call from any thread.
 */
object FeedbackTrail {

    /** Enough to show the last few screens without ballooning a report. */
    const val CAPACITY = 20

    /** How many on-screen failures are kept at once. */
    const val FAILED_CAPACITY = 5

    /** Longest a trail label is allowed to be. */
    const val LABEL_MAX = 60

    /** Longest an error message is allowed to be. */
    const val MESSAGE_MAX = 200

    /** Frames kept per exception — the top of the stack is the signal. */
    const val STACK_LINES = 12

    /**
     * Runs of four or more digits (ASCII, fullwidth, Arabic-Indic and
     * Extended Arabic-Indic) are scrubbed before anything is kept.
     */
    private val DIGITS = Regex("[0-9\uFF10-\uFF19\u0660-\u0669\u06F0-\u06F9]{4,}")

    /**
     * Oldest first, at most [CAPACITY] entries. It is read and written only under this object's
     * monitor.
     */
    private val ring = ArrayDeque<TrailEntry>()

    /** On-screen failures, most recent last, capped at [FAILED_CAPACITY]. */
    private val failed = ArrayDeque<ErrorRecord>()

    /** Most recent error, if any. */
    @Volatile
    private var last: ErrorRecord? = null

    /** The last throwable passed to [error], so the same one is not recorded twice. */
    @Volatile
    private var lastThrowable: Throwable? = null

    /** The route most recently entered. */
    @Volatile
    private var currentRoute: String? = null

    /** Time source for entries and records; replaceable, e.g. in tests. */
    @Volatile
    var clock: () -> Long = { System.currentTimeMillis() }

    /** Record one action. The label is scrubbed and capped at [LABEL_MAX]. */
    @Synchronized
    fun record(kind: String, label: String, atMs: Long = clock()) {
        ring += TrailEntry(atMs, kind, scrub(label))
        // The oldest entry goes first: with 20 entries held, adding a 21st drops the earliest one.
        while (ring.size > CAPACITY) ring.removeFirst()
    }

    /**
     * The route is set before it is recorded, so any error reported from here on carries it.
     */
    fun route(route: String) {
        currentRoute = route
        record("route", route)
    }

    fun tap(label: String) = record("tap", label)

    fun sheet(name: String) = record("sheet", name)

    fun notice(text: String) = record("notice", text)

    fun language(code: String) = record("language", code)

    /**
     * Turns a [Notice] into text for the trail: its text if it has one, else its
     * string resource formatted with its args, else "notice". A resource that
     * cannot be resolved or formatted falls back rather than throwing.
     */
    fun noticeLabel(
        notice: Notice,
        getString: (Int) -> String,
    ): String = notice.text
        ?: notice.res?.let { res ->
            runCatching { getString(res) }.getOrNull()?.let { template ->
                if (notice.args.isEmpty()) template
                else runCatching { String.format(template, *notice.args.toTypedArray()) }
                    .getOrDefault(template)
            }
        }
        ?: "notice"

    fun back() = record("back", "back")

    /** Mirror of a log line. */
    fun log(line: String) = record("log", line)

    /**
     * A failed voice capture: recorded in the trail and remembered as the last
     * error, as a single scrubbed line of at most 200 characters.
     */
    fun recognizerFailure(message: String) {
        // The trail line is capped at [LABEL_MAX], while the remembered record keeps up to 200
        // characters. This path is not debounced and is never on screen, so it never enters the
        // failed list.
        record("recogniser", message)
        remember(
            ErrorRecord(
                atMs = clock(),
                className = "SpeechRecognizer",
                message = scrub(message, max = MESSAGE_MAX),
                stack = emptyList(),
                route = currentRoute,
                onScreen = false,
            ),
        )
    }

    /**
     * Remember a throwable as the last error, with its scrubbed message, its
     * stack and the current route.
     *
     * Debounced against [lastThrowable]: the same throwable reported twice in a
     * row is recorded once.
     *
     * @param onScreen true when the failure is shown to the user; such records
     * are also kept in [remoteFailed].
     */
    fun error(e: Throwable, onScreen: Boolean = false) {
        // This compares identity, not equality. Only the same instance twice in a row is skipped;
        // any other error in between lets it through again.
        if (e === lastThrowable) return
        lastThrowable = e
        remember(
            ErrorRecord(
                atMs = clock(),
                className = e.javaClass.name,
                message = e.message?.let { scrub(it, max = MESSAGE_MAX) },
                stack = stackOf(e),
                route = currentRoute,
                onScreen = onScreen,
            ),
        )
    }

    /** A remote call the user is waiting on failed: an [error] shown on screen. */
    fun remoteFailed(e: Throwable) = error(e, true)

    /**
     * [last] is replaced without the lock; only the on-screen list is guarded. Unlike [error],
     * nothing here is debounced.
     */
    fun remember(record: ErrorRecord) {
        last = record
        if (record.onScreen) {
            synchronized(this) {
                failed += record
                while (failed.size > FAILED_CAPACITY) failed.removeFirst()
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate it while recording goes on.
     */
    @Synchronized
    fun entries(): List<TrailEntry> = ring.toList()

    /** Every on-screen failure still held, oldest first. */
    @Synchronized
    fun remoteFailed(): List<ErrorRecord> = failed.toList()

    fun lastError(): ErrorRecord? = last

    fun currentRoute(): String? = currentRoute

    /**
     * Resetting [lastThrowable] lets a throwable seen before the clear be recorded again.
     */
    @Synchronized
    fun clear() {
        ring.clear()
        failed.clear()
        last = null
        lastThrowable = null
        currentRoute = null
    }

    /**
     * The trail rendered as one line per screen, each followed by the actions
     * taken on it. Actions recorded before the first route are grouped under a
     * placeholder name; log entries are left out.
     */
    fun steps(entries: List<TrailEntry> = entries()): List<String> {
        // For example, entries route "home", tap "Save", sheet "share", route "settings" give
        // ["home, Save, share sheet", "settings"].
        val out = mutableListOf<String>()
        var actions = mutableListOf<String>()
        var route: String? = null

        fun flush() {
            // This return leaves only flush. With no route and no actions, no line is added; a
            // route with no actions yields just its name.
            val screen = route ?: if (actions.isEmpty()) return else "(before the first screen)"
            out += if (actions.isEmpty()) screen else "$screen, ${actions.joinToString(", ")}"
        }

        for (e in entries) {
            when (e.kind) {
                "language" -> actions.add("chose ${e.label}")
                "notice" -> actions.add("notice \"${e.label}\"")
                "log" -> Unit
                "back" -> actions.add("Back")
                "route" -> {
                    // Flushing before switching attaches pending actions to the screen they
                    // happened on.
                    flush()
                    route = e.label
                    actions = mutableListOf()
                }
                "sheet" -> actions.add("${e.label} sheet")
                else -> actions.add(e.label)
            }
        }
        // Emits the last screen, which no later route entry flushes.
        flush()
        return out
    }

    /** Scrub digit runs, flatten line breaks and cap the length. See [DIGITS]. */
    fun scrub(label: String, max: Int = LABEL_MAX): String =
        DIGITS.replace(label, "####").replace('\n', ' ').replace('\r', ' ').trim().take(max)

    /**
     * The frames that locate the failure: up to three causes deep and
     * [STACK_LINES] frames each. Frames are kept as they are; only cause
     * messages are scrubbed.
     */
    private fun stackOf(throwable: Throwable): List<String> {
        val lines = mutableListOf<String>()
        var cause: Throwable? = throwable
        var depth = 0
        // At most three throwables are read, the error and two causes, so up to 36 frame lines.
        // The bound also ends a cause chain that loops back on itself.
        while (cause != null && depth < 3) {
            if (depth > 0) {
                // Cause messages get a shorter cap of 120 characters.
                val msg = cause.message?.let { scrub(it, max = 120) }.orEmpty()
                lines += "caused by ${cause.javaClass.name}: $msg"
            }
            cause.stackTrace.take(STACK_LINES).forEach { frame ->
                lines += "at ${frame.className}.${frame.methodName}(${frame.fileName ?: "?"}:${frame.lineNumber})"
            }
            cause = cause.cause
            depth++
        }
        return lines
    }
}
