package om.tikram.app.feature.places

import om.tikram.app.design.IconName

/**
 * A key-value tile for the "Your location" card.
 *
 * [key] is a stable identity, separate from [label], since two tiles may
 * share a label.
 */
data class LocationTile(
    val key: String,
    val label: String,
    val icon: IconName,
)
