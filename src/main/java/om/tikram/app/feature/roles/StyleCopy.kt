/*
 * Maps stored preference values to string resource ids for a name, with parallel why lists sharing
 * each name list's index. Parts, repair and speed find the raw value in the StylePreferences lists
 * and fall back to a default's position when it is unknown. Price goes through
 * StylePreferences.priceIndex.
 */
package om.tikram.app.feature.roles

import om.tikram.app.R
import om.tikram.app.data.model.StylePreferences

/** Name + plain "why this matters" line for each preference rung. */
object StyleCopy {
    /**
     * Five price rungs; priceIndex must return 0 to 4, or price() throws on the list lookup.
     */
    val priceNames = listOf(
        R.string.st_price_1,
        R.string.st_price_2,
        R.string.st_price_3,
        R.string.st_price_4,
        R.string.st_price_5,
    )
    val priceWhys = listOf(
        R.string.st_price_why_1,
        R.string.st_price_why_2,
        R.string.st_price_why_3,
        R.string.st_price_why_4,
        R.string.st_price_why_5,
    )
    val partsNames =
        listOf(R.string.st_parts_value, R.string.st_parts_brand, R.string.st_parts_original)
    val partsWhys = listOf(
        R.string.st_parts_why_value,
        R.string.st_parts_why_brand,
        R.string.st_parts_why_original,
    )
    val repairNames =
        listOf(R.string.st_repair_first, R.string.st_repair_advise, R.string.st_repair_replace)
    val repairWhys = listOf(
        R.string.st_repair_why_first,
        R.string.st_repair_why_advise,
        R.string.st_repair_why_replace,
    )
    val speedNames =
        listOf(R.string.st_speed_asap, R.string.st_speed_balanced, R.string.st_speed_flexible)
    val speedWhys = listOf(
        R.string.st_speed_why_asap,
        R.string.st_speed_why_balanced,
        R.string.st_speed_why_flexible,
    )

    /**
     * Builds a throwaway StylePreferences with fixed parts, repair and speed values only to reuse
     * its priceIndex mapping.
     */
    fun price(value: Int): Int =
        priceNames[StylePreferences(value, "brand", "advise", "balanced").priceIndex()]
    fun parts(value: String): Int =
        partsNames[index(StylePreferences.PARTS, value, "brand")]
    fun repair(value: String): Int =
        repairNames[index(StylePreferences.REPAIR, value, "advise")]
    fun speed(value: String): Int =
        speedNames[index(StylePreferences.SPEED, value, "balanced")]

    /**
     * For example, an absent raw value gives indexOf -1, so the fallback's position is used
     * instead; if the fallback is missing too, coerceAtLeast turns that -1 into 0.
     */
    private fun index(values: List<String>, raw: String, fallback: String): Int {
        val at = values.indexOf(raw)
        return if (at >= 0) at else values.indexOf(fallback).coerceAtLeast(0)
    }
}
