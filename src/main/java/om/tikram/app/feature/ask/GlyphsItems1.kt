/*
 * Holds a fixed lookup table from dotted keys in three groups, ac, plumbing and water, to
 * ProblemGlyph values, each produced by passing SVG-style path strings to g. The map is read-only
 * and lives in an object, so it is built once on first access and then shared. An unknown key
 * gives null from the map's get. Callers must match the key text exactly, including hyphens such
 * as "plumbing.hot-cold" and "water.hot-water".
 */
package om.tikram.app.feature.ask

/**
 * Thirty-seven entries: twelve ac, thirteen plumbing and twelve water. All keys are distinct, so
 * mapOf keeps every pair in written order. Rounded boxes mix relative runs with absolute arcs.
 * "ac.central" starts at 3.5,2, runs h13 to 16.5,2, then arcs with radius 1.5 to 18,3.5, and the
 * same pattern repeats on each side, giving a box from 2 to 18 with 1.5-unit corners. Because each
 * arc ends at a fixed point while the runs are offsets, a run length must change together with the
 * corner coordinates or the corner distorts.
 */
internal object GlyphsItems1 {
    /**
     * Coordinates stay within roughly 1.5 to 18.5 on both axes. That is below the 21 reached in
     * GlyphsDedicated, so new paths here should stay inside this smaller box. Round shapes use the
     * two-half-arc form because a single arc back to its own start point draws nothing. For
     * example, "M5 8a5 5 0 1 0 10 0a5 5 0 1 0 -10 0" is a radius-5 circle centred at 10,8.
     * Segments such as "h.01" are 0.01 units long. They show as dots only where strokes get round
     * or square caps, and with butt caps they effectively vanish. Many strings hold several
     * subpaths started by repeated "M" commands, so one string can draw disconnected lines.
     * Splitting or merging strings therefore changes how many arguments reach g but not the
     * outline drawn. Only "water.heater" passes the named fills argument; every other entry gives
     * positional path strings alone.
     */
    val map: Map<String, ProblemGlyph> = mapOf(
        "ac.unit" to g(
            "M4 4h12a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z",
            "M5 8.5h7M14.5 8.5h.01",
            "M4.5 14c0 1.2 1.2 1.3 1.2 2.6M8 14c0 1.2 1.2 1.3 1.2 2.6M11.5 14c0 1.2 1.2 1.3 1.2 2.6",
        ),
        "ac.ventilation" to g(
            "M4 2h12a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2z",
            "M5 10a5 5 0 1 0 10 0a5 5 0 1 0 -10 0",
            "M10 10V6M10 10l3.5 2M10 10l-3.5 2",
        ),
        "ac.outdoor" to g(
            "M4 3h12a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2z",
            "M4 10a4.5 4.5 0 1 0 9 0a4.5 4.5 0 1 0 -9 0",
            "M8.5 10h.01M15.5 6.5v7M5 17v1.5M15 17v1.5",
        ),
        "ac.indoor" to g(
            "M3.5 5h13A1.5 1.5 0 0 1 18 6.5v2a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 8.5v-2A1.5 1.5 0 0 1 3.5 5z",
            "M15 7.5h.01",
            "M4 11.5l1.4 3.4h9.2l1.4-3.4",
        ),
        "ac.pipes" to g(
            "M2 6h16M2 10h16M2 14h16",
            "M6 4v12M12 4v12",
        ),
        "ac.central" to g(
            "M3.5 2h13A1.5 1.5 0 0 1 18 3.5v13a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 16.5v-13A1.5 1.5 0 0 1 3.5 2z",
            "M7.5 7.5h5v5h-5z",
            "M6 4.5h8M6 15.5h8M4.5 6v8M15.5 6v8",
        ),
        "ac.window" to g(
            "M2 3a1 1 0 0 1 1-1h14a1 1 0 0 1 1 1v14a1 1 0 0 1-1 1H3a1 1 0 0 1-1-1z",
            "M5 10h10v6H5z",
            "M7 13h6M2 10h3M15 10h3",
        ),
        "ac.thermostat" to g(
            "M2 10a8 8 0 1 0 16 0a8 8 0 1 0 -16 0",
            "M10 10l3-4M10 10h.01",
            "M5 14.5l1-1M15 14.5l-1-1",
        ),
        "ac.air" to g(
            "M7 2.5c-2.6 3.3-4.6 5.9-4.6 8.4a4.6 4.6 0 0 0 9.2 0C11.6 8.4 9.6 5.8 7 2.5z",
            "M13 6h5M14 9.5h4M13 13h5",
        ),
        "ac.cooler" to g(
            "M3.5 2h13A1.5 1.5 0 0 1 18 3.5V17H2V3.5A1.5 1.5 0 0 1 3.5 2z",
            "M5.5 5v6M8.5 5v6M11.5 5v6M14.5 5v6",
            "M4 14c1 .8 2 .8 3 0s2-.8 3 0 2 .8 3 0 2-.8 3 0",
        ),
        "ac.misting" to g(
            "M2 10h6",
            "M8 8v4l3-2z",
            "M13.5 5.5h.01M14.5 10h.01M13.5 14.5h.01M17.5 7h.01M18 12.5h.01",
        ),
        "ac.heating" to g(
            "M3.5 4h13A1.5 1.5 0 0 1 18 5.5v8a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 13.5v-8A1.5 1.5 0 0 1 3.5 4z",
            "M6 6.5v6M10 6.5v6M14 6.5v6",
            "M5 15v2.5M15 15v2.5",
        ),
        "plumbing.leak" to g(
            "M3 4h14v5H3z",
            "M9 4l1 2-1.5 1.5 1 1.5",
            "M10 11.5c-1.3 1.7-2.3 2.9-2.3 4a2.3 2.3 0 0 0 4.6 0c0-1.1-1-2.3-2.3-4z",
        ),
        "plumbing.tap" to g(
            "M8.5 3v5M5.5 3h6",
            "M4 8h9v2.5a4.5 4.5 0 0 1-9 0z",
            "M13 10h2.5a3 3 0 0 1 3 3v.5",
            "M8.5 15v2.5",
        ),
        "plumbing.toilet" to g(
            "M11.5 2.5h5a1 1 0 0 1 1 1V10h-6z",
            "M2.5 10h15v1.5a5.5 5.5 0 0 1-5.5 5.5H8a5.5 5.5 0 0 1-5.5-5.5z",
            "M14 5h.01",
        ),
        "plumbing.drain" to g(
            "M2.5 10a7.5 7.5 0 1 0 15 0a7.5 7.5 0 1 0 -15 0",
            "M6.5 7.5h7M5.5 10h9M6.5 12.5h7",
        ),
        "plumbing.supply" to g(
            "M5 8a5 5 0 1 0 10 0a5 5 0 1 0 -10 0",
            "M10 8l2.5-2.5",
            "M10 13v3M2 16h16",
        ),
        "plumbing.shower" to g(
            "M3 2.5h8.5a1 1 0 0 1 1 1V6",
            "M7 6h11",
            "M8.5 9v2.5M12.5 9v3M16.5 9v2.5M10.5 14.5v1.5M14.5 14.5v1.5",
        ),
        "plumbing.bath" to g(
            "M2 9h16v3a5 5 0 0 1-5 5H7a5 5 0 0 1-5-5z",
            "M5 17v1.5M15 17v1.5",
            "M15 9V4a1 1 0 0 0-1-1h-1.5",
        ),
        "plumbing.sink" to g(
            "M2.5 9h15a7.5 7.5 0 0 1-15 0z",
            "M7 9V4.5a1.5 1.5 0 0 1 3 0V6",
            "M10 16.5v2",
        ),
        "plumbing.pipe" to g(
            "M3 2.5v9a3.5 3.5 0 0 0 3.5 3.5H18",
            "M7.5 2.5v6.5a1 1 0 0 0 1 1H18",
            "M1.5 4.5h7.5M15.5 13v4",
        ),
        "plumbing.valve" to g(
            "M2 13h16",
            "M7 10.5h6v5H7z",
            "M10 10.5V5.5M5.5 5.5h9",
        ),
        "plumbing.washer" to g(
            "M4 2.5v3a2 2 0 0 0 2 2h2M2 2.5h4",
            "M8 7.5c4 0 4 4 0 4s-4 4 0 4h5",
            "M13 14h3v3h-3z",
        ),
        "plumbing.hot-cold" to g(
            "M6 3c-2.3 3-4 5.3-4 7.6a4 4 0 0 0 8 0C10 8.3 8.3 6 6 3z",
            "M4.5 11c.5-.5 1-.5 1.5 0s1 .5 1.5 0",
            "M14 6c-2 2.6-3.5 4.6-3.5 6.6a3.5 3.5 0 0 0 7 0C17.5 10.6 16 8.6 14 6z",
        ),
        "plumbing.wudu" to g(
            "M12 3v4h-3",
            "M6 9h11a5.5 5.5 0 0 1-11 0z",
            "M2 10.5h3v5H2z",
            "M2 17.5h16",
        ),
        "water.heater" to g(
            "M5 2.5h10a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-10a2 2 0 0 1 2-2z",
            "M7 16.5v2M13 16.5v2",
            fills = f("M10 6.5c.9 1.2 1.6 2.1 1.6 3a1.6 1.6 0 0 1-3.2 0c0-.9.7-1.8 1.6-3z"),
        ),
        "water.tank" to g(
            "M3 5c0-2.5 14-2.5 14 0v10c0 2.5-14 2.5-14 0z",
            "M3 5c0 2.5 14 2.5 14 0",
            "M3 10.5c0 2 14 2 14 0",
            "M10 2v1",
        ),
        "water.pump" to g(
            "M2 12a4 4 0 1 0 8 0a4 4 0 1 0 -8 0",
            "M10 9h6a1.5 1.5 0 0 1 1.5 1.5v3A1.5 1.5 0 0 1 16 15h-6z",
            "M6 8V3.5M4 18h13",
        ),
        "water.filter" to g(
            "M6 2.5h8v12a4 4 0 0 1-8 0z",
            "M4.5 2.5h11",
            "M8.5 6v6M11.5 6v6",
            "M2 5h2.5M15.5 5h2.5",
        ),
        "water.solar" to g(
            "M8.5 2.5h7.5a1.5 1.5 0 0 1 0 3H8.5a1.5 1.5 0 0 1 0-3z",
            "M2 16l5-9h10l-5 9z",
            "M8 13l2.5-4.5M11.5 13L14 8.5",
        ),
        "water.transfer" to g(
            "M2 15.5a3 3 0 1 0 6 0a3 3 0 1 0 -6 0",
            "M8 13.5h4v4H8z",
            "M5 12.5V5.5a2 2 0 0 1 2-2h4M9 1.5l2 2-2 2",
            "M13 3.5c0-1.5 5-1.5 5 0v6c0 1.5-5 1.5-5 0z",
        ),
        "water.quality" to g(
            "M4 3h12l-1.6 14H5.6z",
            "M5.5 9h9",
            "M9 12.5h.01M11.5 14.5h.01",
        ),
        "water.tanker" to g(
            "M2 7.5a2 2 0 0 1 2-2h7a2 2 0 0 1 2 2V14H2z",
            "M13 8.5h3l2 3V14h-5z",
            "M4 16a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0M12.5 16a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0",
        ),
        "water.chiller" to g(
            "M4 4h8a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z",
            "M8 7v6M5.4 8.5l5.2 3M5.4 11.5l5.2-3",
            "M15 9h3v5h-3z",
        ),
        "water.hot-water" to g(
            "M8 9V4.5M5.5 4.5h5",
            "M4 9h8v2.5a4 4 0 0 1-8 0z",
            "M8 15.5v2",
            "M15 3c0 1.2-1 1.3-1 2.5s1 1.3 1 2.5M18 3c0 1.2-1 1.3-1 2.5s1 1.3 1 2.5",
        ),
        "water.well" to g(
            "M5 16V7M15 16V7M3 7l7-4.5L17 7",
            "M5 10h10M10 10v3",
            "M8.5 13h3v2.5h-3z",
            "M2 16h16",
        ),
        "water.sump" to g(
            "M2 4v10a3.5 3.5 0 0 0 3.5 3.5h7A3.5 3.5 0 0 0 16 14V4",
            "M5 12.5h4.5v5H5z",
            "M7.25 12.5V2",
            "M11 9a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0",
        ),
    )
}
