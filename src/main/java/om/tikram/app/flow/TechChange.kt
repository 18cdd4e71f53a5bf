package om.tikram.app.flow

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.ChangeOrderIn
import om.tikram.app.data.model.ChangeOrderLineIn
import om.tikram.app.data.model.EvidenceIn
import om.tikram.app.data.model.EvidenceShotIn
import om.tikram.app.data.model.PriceBookLine

/**
 * The pure half of the technician's change-order flow, kept apart from the screen: who may raise
 * one, whether it is worth sending, the wire body, and which price rows to show.
 */

/** The stage both visit photos are filed under. */
const val VISIT_PAIR = "visit"

/** Statuses from which the tech may raise a change order. */
private val RAISE_STATES = setOf("arrived", "diagnosing", "in_progress")

/**
 * A null status is never in the set, so it yields false. "change_order_pending" is also absent, so
 * no second change order can be raised while one awaits a decision.
 */
fun techCanRaiseChangeOrder(status: String?): Boolean = status in RAISE_STATES

/** True while a raised change order is awaiting a decision. */
fun techWaitingOnChangeOrder(status: String?): Boolean = status == "change_order_pending"

/**
 * The one price row offered when the price-book route does not exist.
 */
val SERVER_PRICED_BOOK_LINE = PriceBookLine(
    "PB.HVAC.CONDENSATE_PUMP.REPLACE",
    "Replace the condensate pump",
    6000L,
    12000L,
    18000L,
)

/**
 * True when the price-book route does not exist (HTTP 404) — not when it merely failed.
 */
fun priceBookMissing(error: Throwable?): Boolean =
    error is TikramApiException && error.status == 404

/**
 * The rows the change-order form offers.
 *
 * - a loaded list: its rows that carry a non-blank code.
 * - nothing loaded and the route is missing: the single [SERVER_PRICED_BOOK_LINE].
 * - otherwise: an empty list.
 */
fun linesForChangeOrder(loaded: List<PriceBookLine>?, missingRoute: Boolean): List<PriceBookLine> =
    when {
        // A loaded list wins even when the route is also reported missing. An empty loaded list
        // stays empty with no fallback row. Rows with a null or blank code are dropped because
        // selectedCodes could never pick them.
        loaded != null -> loaded.filter { !it.code.isNullOrBlank() }
        // The fallback row appears only when nothing loaded and the route answered 404. Any other
        // failure gives an empty list, which leaves no code to select, so changeOrderCanSend stays
        // false.
        missingRoute -> listOf(SERVER_PRICED_BOOK_LINE)
        else -> emptyList()
    }

/**
 * The codes to attach to a change order: every chosen row that carries a non-blank code, in the
 * order the rows are shown.
 */
fun selectedCodes(lines: List<PriceBookLine>, selected: Set<String>): List<String> =
    lines.mapNotNull(PriceBookLine::code)
        .filter { it.isNotBlank() && it in selected }

/**
 * True when the change order is complete enough to send: a non-blank title, at least one code and
 * a captured photo.
 */
fun changeOrderCanSend(
    title: String,
    codes: List<String>,
    hasPhoto: Boolean,
): Boolean = title.isNotBlank() && codes.isNotEmpty() && hasPhoto

/**
 * The wire body for a change order with a single photo. A blank note is sent as `null`.
 */
fun changeOrderBody(
    clientCoId: String,
    title: String,
    note: String,
    codes: List<String>,
    mediaId: String,
): ChangeOrderIn = ChangeOrderIn(
    clientCoId = clientCoId,
    findingTitle = title.trim(),
    evidenceMediaIds = listOf(mediaId),
    lines = codes.map { ChangeOrderLineIn(it) },
    findingText = note.trim().ifEmpty { null },
)

/**
 * The wire body for a change order carrying one or more photos. A blank note is sent as `null`.
 */
fun changeOrderBody(
    clientCoId: String,
    title: String,
    note: String,
    codes: List<String>,
    mediaIds: List<String>,
): ChangeOrderIn = ChangeOrderIn(
    clientCoId = clientCoId,
    findingTitle = title.trim(),
    evidenceMediaIds = mediaIds,
    lines = codes.map { ChangeOrderLineIn(it) },
    findingText = note.trim().ifEmpty { null },
)

/**
 * True once BOTH visit photos are on hand.
 */
fun visitPhotosReady(before: Boolean, after: Boolean): Boolean = before && after

/**
 * The completion evidence body: the before and after photos, both filed under [VISIT_PAIR].
 */
fun visitPhotoEvidence(beforeMediaId: String, afterMediaId: String): EvidenceIn = EvidenceIn(
    listOf(
        EvidenceShotIn(beforeMediaId, TechMedia.STAGE_BEFORE, pairKey = VISIT_PAIR),
        EvidenceShotIn(afterMediaId, TechMedia.STAGE_AFTER, pairKey = VISIT_PAIR),
    ),
)
