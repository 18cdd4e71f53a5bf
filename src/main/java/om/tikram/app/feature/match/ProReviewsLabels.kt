package om.tikram.app.feature.match

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.Offer
import om.tikram.app.design.TikramCategoryMeta
import om.tikram.app.flow.avatarFor
import om.tikram.app.flow.firstName
import java.util.Locale

/** Builds the hero header for an offer: the technician's display name (else the
 *  merchant's), the localised trade and level labels, and the rating to one decimal. */
@Composable
internal fun reviewsHeader(
    offer: Offer?, rating: Double, reviewCount: Int, category: String, language: String,
): ProReviewsHeader {
    // A blank technician name falls back to the merchant name; with neither present the name is
    // "".
    val name = offer?.technician?.displayName?.takeIf { it.isNotBlank() } ?: offer?.merchantName ?: ""
    // An empty name leaves first empty, so the title shows the generic pro string and the initial
    // is "".
    val first = firstName(name).ifBlank { name }
    // Locale.US keeps a dot as the decimal separator, e.g. 4.66 becomes "4.7".
    return ProReviewsHeader(
        name,
        first.ifBlank { stringResource(R.string.mtr_this_pro) },
        offer?.merchantName ?: "",
        avatarFor(offer?.technician),
        first.take(1).uppercase(Locale.US),
        category,
        tradeLabel(category, language),
        levelLabel(offer?.technician?.level),
        String.format(Locale.US, "%.1f", rating),
        reviewCount,
        offer?.technician?.jobsInTrade,
        offer?.jobLines?.firstOrNull()?.label?.takeIf { it.isNotBlank() },
    )
}

/** Maps a trade key ("ac", "wood"…) to a localised label. Keys without a string
 *  resource take the Arabic or English entry of their category labels, with the
 *  handyman labels as the fallback. */
@Composable
fun tradeLabel(category: String, language: String): String = when (category) {
    "ac" -> stringResource(R.string.hm_cat_ac)
    "appl" -> stringResource(R.string.hm_cat_appl)
    "elec" -> stringResource(R.string.hm_cat_elec)
    "clean" -> stringResource(R.string.hm_cat_clean)
    "plumb" -> stringResource(R.string.hm_cat_plumb)
    "water" -> stringResource(R.string.hm_cat_water)
    "pest" -> stringResource(R.string.hm_cat_pest)
    else -> {
        // Only the primary language subtag counts, so "ar-OM" and "AR" both select Arabic.
        val ar = language.substringBefore('-').lowercase(Locale.US) == "ar"
        val dyn = when (category) {
            "wood" -> TikramCategoryMeta.Labels.wood; "paint" -> TikramCategoryMeta.Labels.paint
            "garden" -> TikramCategoryMeta.Labels.garden; "movers" -> TikramCategoryMeta.Labels.movers
            "cctv" -> TikramCategoryMeta.Labels.cctv; "pool" -> TikramCategoryMeta.Labels.pool
            "clay" -> TikramCategoryMeta.Labels.clay
            else -> TikramCategoryMeta.Labels.handy
        }
        // Each label pair holds the Arabic entry at index 0 and the English entry at index 1.
        dyn[if (ar) 0 else 1]
    }
}

/**
 * Null or unrecognised levels give null.
 */
@Composable
private fun levelLabel(apiLevel: String?): String? = when (reviewLevelWord(apiLevel)) {
    "fanni" -> stringResource(R.string.mtr_level_fanni)
    "muallim" -> stringResource(R.string.mtr_level_muallim)
    "ustad" -> stringResource(R.string.mtr_level_ustad)
    else -> null
}
