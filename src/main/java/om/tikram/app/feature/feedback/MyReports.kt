package om.tikram.app.feature.feedback

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import om.tikram.app.design.AppLanguage
import om.tikram.app.feature.roles.MeRowKind

/**
 * The Me-screen Help row and the loader that combines the reports
 * held on this phone with those the server knows.
 */
object MyReports {

    /**
     * Help is offered only with the reporter on and the device
     * language mapping to one of [LANGUAGES].
     */
    fun offered(reporterOn: Boolean, language: String): Boolean =
        reporterOn && AppLanguage.fromDevice(language) in LANGUAGES

    /**
     * Inserts Help directly after Licences, or at the end when
     * Licences is absent. The list is left as it was when the row
     * is not shown or Help is already there.
     */
    fun withRow(kinds: List<MeRowKind>, show: Boolean): List<MeRowKind> {
        if (!show || MeRowKind.Help in kinds) return kinds
        // With Licences at index 2 of five rows, Help lands at index 3. When Licences is absent,
        // at is the size and Help is appended.
        val at = kinds.indexOf(MeRowKind.Licences).takeIf { it >= 0 } ?: kinds.size
        return kinds.take(at) + MeRowKind.Help + kinds.drop(at)
    }

    /**
     * Origin, not answer: held on this phone, or on the server.
     * Held rows come first, newest first.
     */
    fun rows(held: List<QueuedReport>, server: List<MyReport>): List<MyReportRow> =
        held.sortedByDescending { it.createdAtMs }.map { report ->
            MyReportRow(report.id, report.text, report.createdAtMs, MyReportStage.Waiting, null)
        } + server.map { report ->
            MyReportRow(
                key = report.id,
                text = report.text,
                atMs = parseUtcMs(report.createdAt),
                stage = stageOf(report),
                reply = report.reply,
            )
        }

    /**
     * A report that reached the server is never Waiting: a reply
     * makes it Answered, a handled time Handled, the "filed" status
     * OnIt, and anything else Received.
     */
    fun stageOf(report: MyReport): MyReportStage = when {
        // Order matters: a reply outranks a handled time, which outranks the status, so a report
        // with both a reply and a handled time shows Answered.
        report.reply != null -> MyReportStage.Answered
        report.handledAt != null -> MyReportStage.Handled
        report.status == "filed" -> MyReportStage.OnIt
        else -> MyReportStage.Received
    }

    /**
     * Parses a UTC timestamp ending in "Z", ignoring fractional seconds.
     * Null when absent, without the "Z", or malformed.
     */
    fun parseUtcMs(text: String?): Long? {
        val stamp = text ?: return null
        if (!stamp.endsWith("Z")) return null
        // Cutting at the first dot drops fractional seconds, so ".123" before the Z parses to the
        // whole second and the milliseconds are lost.
        val stripped = stamp.removeSuffix("Z").substringBefore('.')
        return runCatching {
            // A new formatter per call, because SimpleDateFormat holds mutable state and is not
            // thread-safe.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                // Strict parsing rejects out-of-range fields such as month 13 rather than rolling
                // them over; runCatching turns the exception into null.
                isLenient = false
            }.parse(stripped)?.time
        }.getOrNull()
    }

    /** Always shown in Asia/Muscat time, whatever the phone's zone. */
    fun shownAt(atMs: Long, locale: Locale): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
            .apply { timeZone = TimeZone.getTimeZone("Asia/Muscat") }
            .format(Date(atMs))

    /**
     * Loads the verified owner's held and server reports. When the
     * server fetch fails, the held rows are still shown; when the
     * owner changed meanwhile, the result is Loading.
     */
    suspend fun load(outbox: FeedbackOutbox): MyReportsLoad {
        // With no verified owner the result is an empty Loaded, never Loading or Failed.
        val owner = outbox.verifiedOwner()
            ?: return MyReportsLoad.Loaded(emptyList())
        // Held reports are read on the IO dispatcher.
        val held = withContext(Dispatchers.IO) { outbox.heldFor(owner) }
        // A throwing fetch falls to Failed with held rows only, while a null from mineFor counts
        // as an empty server list and stays Loaded.
        val loaded = try {
            MyReportsLoad.Loaded(rows(held, outbox.mineFor(owner) ?: emptyList()))
        } catch (e: CancellationException) {
            // Caught first because the Exception clause below would otherwise turn cancellation
            // into Failed.
            throw e // structured concurrency: never swallow it
        } catch (e: Exception) {
            // What we kept is still ours to show
            MyReportsLoad.Failed(rows(held, emptyList()))
        }
        // The account may have changed while the fetch was in flight.
        return if (outbox.verifiedOwner() == owner) loaded else MyReportsLoad.Loading
    }

    val LANGUAGES = setOf("en")
}
