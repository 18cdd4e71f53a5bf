package om.tikram.app.design

/**
 * Per-element mirroring table for RTL layouts.
 */
object TikramRtl {

    /** Elements that mirror under RTL. */
    val mirror = listOf(
        "navigation",
        "chevrons",
        "progress",
        "steppers",
        "leadingTrailingSlots",
        "priceCardEdge",
        "modeEdge",
        "composer",
        "bottomNavOrder",
        "sliders",
        "swipeDismiss",
        "meterFillStart",
        "timelineRail"
    )

    /** Elements that must never mirror. */
    val neverMirror = listOf(
        "mark",
        "lockup",
        "numbers",
        "phoneNumbers",
        "times",
        "maps",
        "mediaControls",
        "waveform",
        "clock",
        "checkmarks",
        "photos",
        "cameraOverlay",
        "brandIcons",
        "qr",
        "breakerBoardPhoto"
    )
}
