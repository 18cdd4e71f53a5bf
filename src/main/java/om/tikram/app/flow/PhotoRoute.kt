/*
 * Builds the photo screen's state from the flow model and picks which price card a diagnosis
 * offers. PhotoRoute loads the attached media by id and shows each finding with non-blank text as
 * an annotation and a numbered pin. It also turns spec slots keyed under "asset." into nameplate
 * rows. rememberPriceCards refetches cards when the spec or reload tick changes, and
 * diagnosisCardChoice feeds diagnosisDisplayedFixedCard.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay
import om.tikram.app.R
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.PriceCard
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.OcrRow
import om.tikram.app.design.PhotoPin
import om.tikram.app.design.PriceMode
import om.tikram.app.feature.ask.PhotoUiState

// Relative pin positions, cycled through when there are more findings than spots.
private val PIN_SPOTS = listOf(
    0.26f to 0.42f,
    0.62f to 0.48f,
    0.40f to 0.70f,
    0.74f to 0.30f
)

@Composable
fun PhotoRoute(model: FlowModel, back: () -> Unit, replace: (String) -> Unit) {
    val view = rememberAskView(model)
    AskFollower(model, view, "ak-photo", replace)
    // Mark the photo as seen after a short pause on screen.
    LaunchedEffect(Unit) {
        // The effect keyed on Unit starts once per entry, and leaving the screen within 4500 ms
        // cancels it, so photoSeen stays unchanged.
        delay(4500)
        model.photoSeen = true
    }
    val mediaId = model.photoMediaId
    val media by rememberLoad(mediaId) {
        if (mediaId == null) null else model.backend.ask.media(mediaId)
    }
    val findings = media.valueOrNull?.findings.orEmpty().filter { !it.text.isNullOrBlank() }
    val spec = view.spec
    // Example: slot "asset.serial_no" becomes label "serial no", and a missing confidence shows as
    // 0.
    val nameplate = spec?.slots.orEmpty()
        .filter { (key, slot) -> key.startsWith("asset.") && slot.text != null }
        .map { (key, slot) ->
            OcrRow(
                label = key.substringAfter("asset.").replace('_', ' '),
                value = slot.text.orEmpty(),
                confidence = (slot.confidence ?: 0.0).toFloat()
            )
        }
    om.tikram.app.feature.ask.PhotoScreen(
        PhotoUiState(
            photoMeta = listOf(
                stringResource(R.string.flow_photo_attached),
                muscatTime(model.photoSentAt)
            ).filter { it.isNotBlank() }.joinToString(" · "),
            annotations = findings.map { AnnotatedString(it.text.orEmpty()) },
            pins = findings.indices.map { index ->
                PhotoPin(
                    n = index + 1,
                    x = PIN_SPOTS[index % PIN_SPOTS.size].first,
                    y = PIN_SPOTS[index % PIN_SPOTS.size].second
                )
            },
            measure = null,
            nameplate = nameplate,
            summary = view.lastConciergeText.orEmpty(),
            thinking = media.valueOrNull == null
        ),
        onBack = back,
        onLowConfidence = {},
    )
}

@Composable
internal fun rememberPriceCards(
    model: FlowModel,
    specId: String?,
    spec: JobSpec?
): Remote<List<PriceCard>> {
    // A spec whose id differs from specId is ignored, so a stale spec yields an empty list instead
    // of fetching.
    val currentSpec = spec?.takeIf { it.id == specId }
    // Including the version in the key makes a new version of the same spec refetch.
    return rememberScopedLoad(Triple(specId, currentSpec?.version, currentSpec != null), model.reloadTick) {
        if (specId != null && currentSpec != null) {
            model.backend.ask.priceCards(specId)
        } else {
            emptyList()
        }
    }.value
}

fun diagnosisCardChoice(
    cards: List<PriceCard>,
    route: String?,
    status: String?
): DiagnosisCardChoice {
    // A card with available unset counts as available.
    val fixed = cards.firstOrNull { it.mode == "fixed" && it.available != false }
    val quote = cards.firstOrNull { it.mode == "quote" && it.available != false }
    // A fixed card is bookable only with a total, otherwise the quote card is used.
    val bookable = fixed?.takeIf { it.totalBaisa != null } ?: quote
    val mode = when {
        // Any available quote card forces Quote mode, even when a fixed card with a total is
        // bookable.
        quote != null -> PriceMode.Quote
        bookable?.mode == "fixed" || route == "fixed" -> PriceMode.Fixed
        route == "plan" -> PriceMode.Plan
        else -> PriceMode.Quote
    }
    return DiagnosisCardChoice(
        bookable = bookable,
        quote = quote,
        mode = mode,
        ready = bookable != null && status == "routed"
    )
}

/**
 * Example: fixed card without total, no quote, route "fixed" gives Fixed mode but a null bookable,
 * so this returns null.
 */
fun diagnosisDisplayedFixedCard(choice: DiagnosisCardChoice): PriceCard? =
    choice.bookable.takeIf { choice.mode == PriceMode.Fixed && choice.bookable?.mode == "fixed" }
