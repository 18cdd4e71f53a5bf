package om.tikram.app.feature.ask

import om.tikram.app.design.CategoryColors
import om.tikram.app.design.IconName

/**
 * Per-axis presentation: colour, icon and the string resources for the title,
 * names, reasons and both poles.
 */
private class AxisLook(
    val hue: CategoryColors,
    val icon: IconName,
    val title: Int,
    val names: List<Int>,
    val whys: List<Int>,
    val poleStart: Int,
    val poleEnd: Int,
)
