package om.tikram.app.feature.ask

import om.tikram.app.data.model.StylePreferences

/**
 * The style preference axes, each with its key, number of stops and recommended stop.
 */
enum class StyleAxis(val key: String, val stopCount: Int, val recommended: Int) {
    /**
     * Price has five fixed stops, while the other axes take their stop count from their
     * StylePreferences list.
     */
    Price("price_quality", 5, StylePreferences.recommendedPriceIndex()),
    Parts("parts_grade", StylePreferences.PARTS.size, StylePreferences.recommendedPartsIndex()),
    Repair("repair_replace", StylePreferences.REPAIR.size, StylePreferences.recommendedRepairIndex()),
    Speed("speed_price", StylePreferences.SPEED.size, StylePreferences.recommendedSpeedIndex());
}
