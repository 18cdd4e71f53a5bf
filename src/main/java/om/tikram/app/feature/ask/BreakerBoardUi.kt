/*
 * Immutable display model pairing a circuit and label, with count defaulting to 12 and an optional
 * description.
 */
package om.tikram.app.feature.ask

import androidx.compose.runtime.Immutable

@Immutable // Pure presentation model -- all-public-val, immutable.
data class BreakerBoardUi(
    val circuit: Int,
    val label: String,
    val count: Int = 12,
    val description: String? = null,
)
