/*
 * Picks display names and the header's current place from saved homes.
 */
package om.tikram.app.feature.places

import om.tikram.app.data.model.Home

fun savedPlaceDisplayName(home: Home, fallback: String): String =
    if (home.kind == "business") {
        home.businessName?.trim()?.takeIf(String::isNotEmpty)
    } else {
        null
    } ?: home.label?.trim()?.takeIf(String::isNotEmpty) ?: fallback

/**
 * Returns a home only when there are two or more homes and exactly one default; otherwise null.
 */
fun currentPlaceForHomeHeader(homes: List<Home>): Home? =
    if (homes.size > 1) homes.filter(Home::isDefault).singleOrNull() else null
