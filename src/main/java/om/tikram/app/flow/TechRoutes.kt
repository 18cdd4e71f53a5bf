package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.Window
import om.tikram.app.feature.roles.TechJobStep
import om.tikram.app.feature.roles.TechJobUi
import om.tikram.app.feature.roles.TechRule
import om.tikram.app.feature.roles.ltr

private val GONE_STATES = setOf("cancelled", "canceled", "expired")
private val FINISHED_STATES = setOf("work_done", "completed", "closed")

/** Trade is guessed from the request title in both languages. */
private val AC_WORDS = Regex("\\b(ac|a/c|hvac|aircon|air con|air-con|split|condensate|cooling)\\b")
private val PLUMB_WORDS = Regex("\\b(plumb\\w*|pipe|tap|toilet|sink|shower|leak\\w*|heater)\\b")
private val ELEC_WORDS = Regex("\\b(electric\\w*|breaker|socket|wiring|switch|light\\w*)\\b")

private fun tradeOf(card: JobCard): String {
    // Locale.US keeps lowercasing independent of the device locale, so the English word patterns
    // always see the same letters.
    val t = (card.title ?: "").lowercase(java.util.Locale.US)
    return when {
        // Branch order decides ties. A title matching several trades, such as "ac pipe leak", is
        // classed "ac" because AC is checked first. Arabic stems are matched as substrings, so
        // they also hit inside longer words.
        AC_WORDS.containsMatchIn(t) || t.contains("مكي") || t.contains("تكييف") -> "ac"
        PLUMB_WORDS.containsMatchIn(t) || t.contains("سباك") || t.contains("تسرب") || t.contains(
            "تسرّب",
        ) -> "plumb"

        ELEC_WORDS.containsMatchIn(t) || t.contains("كهرب") -> "elec"
        else -> "ac" // default trade glyph for an unclassified job
    }
}

internal fun windowText(window: Window?): String {
    val text = windowLabel(window)
    // A blank window returns "" without ltr wrapping, so the meta filter can drop it.
    return if (text.isBlank()) "" else ltr(text)
}

/**
 * The address line built from the Way and the house number. Blank
 * fields are left out; with neither, the line is empty.
 */
@Composable
internal fun addressLineOf(card: JobCard): String {
    val way: String? = card.address?.wayNo?.takeIf { it.isNotBlank() }
    val house: String? = card.address?.buildingNo?.takeIf { it.isNotBlank() }
    val parts = mutableListOf<String>()
    if (way != null) parts += stringResource(R.string.rt_addr_way, ltr(way.orEmpty()))
    if (house != null) parts += stringResource(R.string.rt_addr_house, ltr(house.orEmpty()))
    return parts.joinToString(" · ")
}

/**
 * The navigation subtitle under the job title: the fallback message
 * when there is one, otherwise the address line.
 */
@Composable
internal fun placeLineOf(card: JobCard): String {
    val line = addressLineOf(card)
    val fallback = placeFallback(card)
    return fallback?.let { stringResource(it) } ?: line
}

/** The fallback message for a card whose address has no Way, house
 *  number or landmark: the pin line when coordinates exist, otherwise
 *  the "address unavailable" message. Null when any of those fields
 *  is present.
 */
fun placeFallback(card: JobCard): Int? {
    val a = card.address
    val way = a?.wayNo?.takeIf { it.isNotBlank() }
    val building = a?.buildingNo?.takeIf { it.isNotBlank() }
    val landmark = a?.landmark?.takeIf { it.isNotBlank() }
    return when {
        way != null -> null
        // A Way alone is enough to need no fallback. Without a Way, a house number or landmark
        // also suppresses it. The pin message needs both lat and lng.
        building == null && landmark == null -> if (a != null && (a.lat != null && a.lng != null)) R.string.rt_addr_pin else R.string.rt_addr_none_msg
        else -> null
    }
}

/** The public pro job number parsed from the raw reference. */
fun proJobNumber(card: JobCard): String = om.tikram.app.data.model.JobRef.read(card.jobRef).orEmpty()

/**
 * Builds the screen's job header model from the shared card, resolving
 * every fallback string here. [withDoorOpener] adds the door opener's
 * first name to the meta line.
 */
@Composable
internal fun techJobUi(card: JobCard, withDoorOpener: Boolean): TechJobUi {
    val code = proJobNumber(card)

    // Fallback title on empty request title.
    val requestTitle = card.title?.takeIf { it.isNotBlank() }
    val title = requestTitle
        ?: if (code.isBlank()) stringResource(R.string.rt_job_title_nocode) else stringResource(R.string.rt_job_title, ltr(code))
    // The reference is added only when a request title exists; otherwise the code is already shown
    // in the title.
    val jobRef = requestTitle?.let { om.tikram.app.data.model.JobRef.read(card.jobRef)?.let { ref -> stringResource(R.string.jobs_ref, ref) } }.orEmpty()
    val hold = if (jobOnHold(card.frozenReason)) stringResource(R.string.job_on_hold) else ""
    val door = if (withDoorOpener) card.doorOpenerFirstName.orEmpty() else ""
    // Blank parts are dropped before joining, so there is never an empty segment or doubled " · ".
    val meta = listOf(hold, jobRef, addressLineOf(card), door, windowText(card.window))
        .filter { it.isNotBlank() }.joinToString(" · ")
    return TechJobUi(
        card.jobId,
        code,
        tradeOf(card),
        title,
        meta,
        null,
        card.privacyIcons.mapNotNull { TechRule.of(it) }.distinct(),
    )
}

internal fun stepOf(step: TechStep): TechJobStep = when (step) {
    TechStep.OnMyWay -> TechJobStep.OnMyWay
    // Start has no header step of its own and shows as Arrived.
    TechStep.Arrived, TechStep.Start -> TechJobStep.Arrived
    TechStep.Work -> TechJobStep.Work
    TechStep.Done -> TechJobStep.Done
}

internal fun FlowModel.stepFor(card: JobCard): TechStep = techStep(card.status)

/** Shows the in-app map when the job address has coordinates; with no
 *  coordinates a no-location notice appears instead. */
fun openMaps(context: Context, card: JobCard, model: FlowModel, onOwnMap: () -> Unit) {
    val lat = card.address?.lat
    val lng = card.address?.lng
    // Both coordinates are required; with either missing, only the notice is set and onOwnMap is
    // never called.
    if (lat == null || lng == null) {
        model.notice = Notice(R.string.rt_no_location)
        return
    }
    onOwnMap()
}
