/*
 * Splits describe content into typed text, opening photo and later rows; typedFailedId defaults to
 * null.
 */
package om.tikram.app.flow

import om.tikram.app.feature.ask.PhotoNote

data class DescribeLayout(
    val typed: String?,
    val openingPhoto: PhotoNote?,
    val later: List<DescribeRow>,
    val typedFailedId: String? = null,
)
