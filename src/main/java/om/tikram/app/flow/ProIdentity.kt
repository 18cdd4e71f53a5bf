package om.tikram.app.flow

/** The provider name shown in professional surfaces. */
fun proDisplayName(technicianName: String?, merchantName: String?): String =
    technicianName?.trim()?.takeIf(String::isNotEmpty)
        ?: merchantDisplayName(merchantName).takeIf(String::isNotEmpty)
        ?: ""

/** Company-wide copy uses the company's public name, not an individual provider. */
fun merchantDisplayName(merchantName: String?): String = merchantName?.trim().orEmpty()

/** A rating of exactly zero means the provider has no reviews. */
fun proHasNoReviews(rating: Double?): Boolean = rating == 0.0

/**
 * Null for NaN, infinite, zero or negative ratings, so a provider with no reviews shows no rating.
 */
fun displayableProRating(rating: Double?): Double? = rating?.takeIf { it.isFinite() && it > 0.0 }
