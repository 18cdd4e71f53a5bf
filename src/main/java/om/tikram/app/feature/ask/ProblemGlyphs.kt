/*
 * Holds one shared ProblemGlyph per icon, pairing path strings to be outlined (strokes) with path
 * strings to be painted solid (fills), grouped by the screen section they serve. Every value is
 * built together when the object is first accessed, so all callers read the same instances and
 * nothing is re-created per draw. The strings use standard SVG path syntax: uppercase commands are
 * absolute, lowercase are relative, and coordinates stay between 0 and 24. The object holds data
 * only and has no drawing logic.
 */
package om.tikram.app.feature.ask

/**
 * Line-icon path data for the Ask / problem screens. Each entry holds the
 * glyph's stroked paths (`d`) and its filled paths (`fill`).
 */
object ProblemGlyphs {

    // Service category glyphs.
    val s_ac = ProblemGlyph(strokes = listOf("M4.5 4.5h15.0a2.5 2.5 0 0 1 2.5 2.5v4.0a2.5 2.5 0 0 1 -2.5 2.5h-15.0a2.5 2.5 0 0 1 -2.5 -2.5v-4.0a2.5 2.5 0 0 1 2.5 -2.5z", "M5.5 10h9M17.5 10h1M7 16.5c0 1.5 1.4 1.6 1.4 3.3M12 16.5c0 1.5 1.4 1.6 1.4 3.3M17 16.5c0 1.5 1.4 1.6 1.4 3.3"), fills = emptyList())
    /**
     * A single path closed by z, so the outline returns to its start at 13,2 and forms one closed
     * shape with no separate edge segments.
     */
    val s_el = ProblemGlyph(strokes = listOf("M13 2L5 13.5h6L10 22l9-11.5h-6z"), fills = emptyList())
    /**
     * The first string is an ellipse made of two half arcs: from 7,14 an arc with radii 5 and 6.5
     * runs to 17,14 and back. That gives a centre of 12,14, 10 units wide and 13 tall.
     */
    val s_pe = ProblemGlyph(strokes = listOf("M7.0 14.0a5.0 6.5 0 1 0 10.0 0a5.0 6.5 0 1 0 -10.0 0", "M12 7.5v13M9 4.5l3 3 3-3M7.4 11.5L3 10.5M7 15H3M8 18.2l-3 3M16.6 11.5l4.4-1M17 15h4M16 18.2l3 3"), fills = emptyList())

    // nav / generic.
    val i_back = ProblemGlyph(strokes = listOf("M15 5l-7 7 7 7"), fills = emptyList())
    /**
     * Mirrors the path of i_back. i_back runs 15,5 to 8,12 to 15,19, while this one runs 9,6 to
     * 15,12 to 9,18, so the two point in opposite directions.
     */
    val i_chev = ProblemGlyph(strokes = listOf("M9 6l6 6-6 6"), fills = emptyList())
    /**
     * Rounded-rectangle form with zero-length h segments. The corner radius of 3 is half the
     * 6-unit width, so the outline becomes a capsule from x 9 to 15 and y 3 to 14.
     */
    val i_mic = ProblemGlyph(strokes = listOf("M12.0 3.0h0.0a3.0 3.0 0 0 1 3.0 3.0v5.0a3.0 3.0 0 0 1 -3.0 3.0h-0.0a3.0 3.0 0 0 1 -3.0 -3.0v-5.0a3.0 3.0 0 0 1 3.0 -3.0z", "M5.5 11a6.5 6.5 0 0 0 13 0M12 17.5V21M9 21h6"), fills = emptyList())
    /**
     * Each h.01 is a 0.01-unit stroke that only shows as a dot when the renderer's stroke cap
     * extends past the endpoints, as round or square caps do. With butt caps these dots almost
     * vanish.
     */
    val i_kb = ProblemGlyph(strokes = listOf("M5.0 6.0h14.0a2.5 2.5 0 0 1 2.5 2.5v7.0a2.5 2.5 0 0 1 -2.5 2.5h-14.0a2.5 2.5 0 0 1 -2.5 -2.5v-7.0a2.5 2.5 0 0 1 2.5 -2.5z", "M6 10h.01M9.5 10h.01M13 10h.01M16.5 10h.01M6 14h.01M9 14h6M16.5 14h.01"), fills = emptyList())
    /**
     * Strokes is empty and the whole star is one filled path closed by z, so this glyph is only
     * visible when fills are drawn.
     */
    val i_star = ProblemGlyph(strokes = emptyList(), fills = listOf("M12 3l2.6 5.6 6 .8-4.4 4.2 1.1 6-5.3-2.9-5.3 2.9 1.1-6L3.4 9.4l6-.8z"))
    /**
     * The circle (centre 12,12, radius 9) takes two arcs because an SVG arc whose end equals its
     * start draws nothing. Splitting at 3,12 and 21,12 avoids that. The second string's h.01 gives
     * the dot below the vertical bar.
     */
    val i_alert = ProblemGlyph(strokes = listOf("M3.0 12.0a9.0 9.0 0 1 0 18.0 0a9.0 9.0 0 1 0 -18.0 0", "M12 7.5v5.5M12 16.5h.01"), fills = emptyList())

    // symptom glyphs.
    val i_nocool = ProblemGlyph(strokes = listOf("M12 3v18M4.2 7.5l15.6 9M4.2 16.5l15.6-9M12 3l-2 2M12 3l2 2M12 21l-2-2M12 21l2-2", "M3.5 3.5l17 17"), fills = emptyList())
    /**
     * One string holds two subpaths: a horizontal line across y 3.5, then a closed drop shape
     * built from curves that starts and ends at 12,7.
     */
    val i_drip = ProblemGlyph(strokes = listOf("M3 3.5h18M12 7c-3 3.8-5.5 6.8-5.5 9.8a5.5 5.5 0 0 0 11 0C17.5 13.8 15 10.8 12 7z"), fills = emptyList())
    val i_power = ProblemGlyph(strokes = listOf("M12 3.5v8.5M7.2 7.2a6.8 6.8 0 1 0 9.6 0", "M19.5 14l-1.5 3h2.5l-1.5 3"), fills = emptyList())
    val i_noise = ProblemGlyph(strokes = listOf("M4.5 7.0h7.0a2.0 2.0 0 0 1 2.0 2.0v6.0a2.0 2.0 0 0 1 -2.0 2.0h-7.0a2.0 2.0 0 0 1 -2.0 -2.0v-6.0a2.0 2.0 0 0 1 2.0 -2.0z", "M5.5 11h5M17 9.5a4 4 0 0 1 0 5M19.8 7a7.5 7.5 0 0 1 0 10M4.5 4.5L3.5 3M11.5 4.5l1-1.5"), fills = emptyList())
    /**
     * Mixes both lists. Strokes outline a rounded panel and three bars, and the fill is a closed
     * eight-point sparkle centred near 17.5,16.
     */
    val i_service = ProblemGlyph(strokes = listOf("M4.5 5.0h15.0a2.0 2.0 0 0 1 2.0 2.0v10.0a2.0 2.0 0 0 1 -2.0 2.0h-15.0a2.0 2.0 0 0 1 -2.0 -2.0v-10.0a2.0 2.0 0 0 1 2.0 -2.0z", "M6.5 9h11M6.5 12h11M6.5 15h5"), fills = listOf("M17.5 13.2l.9 1.9 1.9.9-1.9.9-.9 1.9-.9-1.9-1.9-.9 1.9-.9z"))
    val i_smell = ProblemGlyph(strokes = listOf("M4.5 2.5h15.0a1.5 1.5 0 0 1 1.5 1.5v2.0a1.5 1.5 0 0 1 -1.5 1.5h-15.0a1.5 1.5 0 0 1 -1.5 -1.5v-2.0a1.5 1.5 0 0 1 1.5 -1.5z", "M7 21c0-2.4 1.6-2.4 1.6-4.8S7 13.8 7 11.5M12 21c0-2.4 1.6-2.4 1.6-4.8S12 13.8 12 11.5M17 21c0-2.4 1.6-2.4 1.6-4.8S17 13.8 17 11.5"), fills = emptyList())
    val i_remote = ProblemGlyph(strokes = listOf("M9.0 2.5h4.0a2.0 2.0 0 0 1 2.0 2.0v15.0a2.0 2.0 0 0 1 -2.0 2.0h-4.0a2.0 2.0 0 0 1 -2.0 -2.0v-15.0a2.0 2.0 0 0 1 2.0 -2.0z", "M10.0 6.5a1.0 1.0 0 1 0 2.0 0a1.0 1.0 0 1 0 -2.0 0", "M9 10.5h4M9 13.5h4M9 16.5h4M18 3.5l3 3M21 3.5l-3 3"), fills = emptyList())
    /**
     * All segments are open lines, and the short relative ones such as l.6.6 are under one unit
     * long, so they read as small ticks above the line at y 11.
     */
    val i_ice = ProblemGlyph(strokes = listOf("M2.5 11h19", "M7 11v4M12 11v6M17 11v3M6 6l1.2 1.2M12 5v2M18 6l-1.2 1.2M9 7.5l.6.6M15 7.5l-.6.6"), fills = emptyList())
    val i_install = ProblemGlyph(strokes = listOf("M4.5 4.0h15.0a2.0 2.0 0 0 1 2.0 2.0v5.0a2.0 2.0 0 0 1 -2.0 2.0h-15.0a2.0 2.0 0 0 1 -2.0 -2.0v-5.0a2.0 2.0 0 0 1 2.0 -2.0z", "M6 9.5h7.5M17 16.5v5M14.5 19h5"), fills = emptyList())
    val i_fan = ProblemGlyph(strokes = listOf("M3.0 12.0a9.0 9.0 0 1 0 18.0 0a9.0 9.0 0 1 0 -18.0 0", "M10.4 12.0a1.6 1.6 0 1 0 3.2 0a1.6 1.6 0 1 0 -3.2 0", "M12 10.4c0-3-1.6-5.2-3.8-5.6M13.4 12.8c2.6 1.5 5.2 1.4 6.6-.2M10.6 12.8c-2.6 1.5-3.5 4-2.6 6"), fills = emptyList())
    /**
     * The fill is a radius-1 rounded rectangle from x 9 to 13 and y 5.5 to 12.5. It sits inside
     * the stroked outline, which spans x 6 to 16.
     */
    val i_trip = ProblemGlyph(strokes = listOf("M8.0 2.5h6.0a2.0 2.0 0 0 1 2.0 2.0v15.0a2.0 2.0 0 0 1 -2.0 2.0h-6.0a2.0 2.0 0 0 1 -2.0 -2.0v-15.0a2.0 2.0 0 0 1 2.0 -2.0z", "M9 16.5h4M20.5 9l-1.5 3h2.5L20 15"), fills = listOf("M10.0 5.5h2.0a1.0 1.0 0 0 1 1.0 1.0v5.0a1.0 1.0 0 0 1 -1.0 1.0h-2.0a1.0 1.0 0 0 1 -1.0 -1.0v-5.0a1.0 1.0 0 0 1 1.0 -1.0z"))
    /**
     * A circle (centre 12,14, radius 3.2) crossed by a diagonal from 9.5,16.5 to 14.5,11.5, both
     * placed inside the open roof outline.
     */
    val i_room = ProblemGlyph(strokes = listOf("M3 21V8.5l9-5.5 9 5.5V21", "M8.8 14.0a3.2 3.2 0 1 0 6.4 0a3.2 3.2 0 1 0 -6.4 0", "M9.5 16.5l5-5"), fills = emptyList())
    val i_flicker = ProblemGlyph(strokes = listOf("M9.5 18h5M10.5 21h3M12 4a5.2 5.2 0 0 1 2.9 9.6c-.7.5-.9 1.1-.9 1.9h-4c0-.8-.2-1.4-.9-1.9A5.2 5.2 0 0 1 12 4zM3 7l2 1M21 7l-2 1M12 1v1"), fills = emptyList())
    val i_house = ProblemGlyph(strokes = listOf("M3 11l9-7 9 7v9a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1z", "M12.8 9l-2 4h3l-2 4"), fills = emptyList())
    /**
     * The filled drop is drawn upward from 19.5,1.5 with curves and a radius-2.1 arc, and stays to
     * the right of the stroked body, which ends at x 16.5.
     */
    val i_burn = ProblemGlyph(strokes = listOf("M5.5 6.0h8.0a3.0 3.0 0 0 1 3.0 3.0v8.0a3.0 3.0 0 0 1 -3.0 3.0h-8.0a3.0 3.0 0 0 1 -3.0 -3.0v-8.0a3.0 3.0 0 0 1 3.0 -3.0z", "M7.5 11.5v3M11.5 11.5v3", "M19.5 9.5v1M22 11l-1 .7"), fills = listOf("M19.5 1.5c1.3 1.6 2.1 2.9 2.1 4.1a2.1 2.1 0 0 1-4.2 0c0-1.2.8-2.5 2.1-4.1z"))
    val i_socket = ProblemGlyph(strokes = listOf("M6.0 3.0h12.0a3.0 3.0 0 0 1 3.0 3.0v12.0a3.0 3.0 0 0 1 -3.0 3.0h-12.0a3.0 3.0 0 0 1 -3.0 -3.0v-12.0a3.0 3.0 0 0 1 3.0 -3.0z", "M6.5 12.0a5.5 5.5 0 1 0 11.0 0a5.5 5.5 0 1 0 -11.0 0", "M9.6 11v2M14.4 11v2M6.5 17.5l11-11"), fills = emptyList())
    val i_crack = ProblemGlyph(strokes = listOf("M6.0 3.0h12.0a3.0 3.0 0 0 1 3.0 3.0v12.0a3.0 3.0 0 0 1 -3.0 3.0h-12.0a3.0 3.0 0 0 1 -3.0 -3.0v-12.0a3.0 3.0 0 0 1 3.0 -3.0z", "M14.5 11v2M8 3l2.2 4.5L8 11l2.3 4.5L9 21"), fills = emptyList())
    val i_addsocket = ProblemGlyph(strokes = listOf("M5.5 5.0h7.0a3.0 3.0 0 0 1 3.0 3.0v8.0a3.0 3.0 0 0 1 -3.0 3.0h-7.0a3.0 3.0 0 0 1 -3.0 -3.0v-8.0a3.0 3.0 0 0 1 3.0 -3.0z", "M7 11v2M11 11v2M19.5 14v6M16.5 17h6"), fills = emptyList())
    /**
     * The second string is a diagonal from 5,19 to 19,5 drawn over the bulb outline of the first
     * string.
     */
    val i_light = ProblemGlyph(strokes = listOf("M9.5 18h5M10.5 21h3M12 3.5a5.6 5.6 0 0 1 3.1 10.3c-.7.5-1 1.2-1 2.2h-4.2c0-1-.3-1.7-1-2.2A5.6 5.6 0 0 1 12 3.5z", "M5 19L19 5"), fills = emptyList())
    /**
     * Three radius-2 circles centred at x 5, 12 and 19 on y 15.5. The last string drops a line
     * from y 17.5 at the same three x values, so each line starts at a circle's bottom edge.
     */
    val i_chand = ProblemGlyph(strokes = listOf("M12 2v4M4 6h16M5 9.5v3.5M12 6v7M19 9.5v3.5M5 9.5h14", "M3.0 15.5a2.0 2.0 0 1 0 4.0 0a2.0 2.0 0 1 0 -4.0 0", "M10.0 15.5a2.0 2.0 0 1 0 4.0 0a2.0 2.0 0 1 0 -4.0 0", "M17.0 15.5a2.0 2.0 0 1 0 4.0 0a2.0 2.0 0 1 0 -4.0 0", "M5 17.5V20M12 17.5V20M19 17.5V20"), fills = emptyList())
    val i_cfan = ProblemGlyph(strokes = listOf("M12 2.5v4", "M9.8 9.0a2.2 2.2 0 1 0 4.4 0a2.2 2.2 0 1 0 -4.4 0", "M9.8 9H2.5M14.2 9h7.3M11 11l-4 8M13 11l4 8"), fills = emptyList())
    /**
     * The fill is a radius-0.8 rounded rectangle from x 5.5 to 8.5 and y 12 to 17.5, kept inside
     * the stroked slot that spans x 3.5 to 10.5.
     */
    val i_reset = ProblemGlyph(strokes = listOf("M5.5 4.5h3.0a2.0 2.0 0 0 1 2.0 2.0v11.0a2.0 2.0 0 0 1 -2.0 2.0h-3.0a2.0 2.0 0 0 1 -2.0 -2.0v-11.0a2.0 2.0 0 0 1 2.0 -2.0z", "M14 9.5a4.5 4.5 0 1 1 1.2 6.4M14 6.5v3h3"), fills = listOf("M6.3 12.0h1.4a0.8 0.8 0 0 1 0.8 0.8v2.9a0.8 0.8 0 0 1 -0.8 0.8h-1.4a0.8 0.8 0 0 1 -0.8 -0.8v-2.9a0.8 0.8 0 0 1 0.8 -0.8z"))
    val i_board = ProblemGlyph(strokes = listOf("M4.5 5.0h10.0a2.0 2.0 0 0 1 2.0 2.0v10.0a2.0 2.0 0 0 1 -2.0 2.0h-10.0a2.0 2.0 0 0 1 -2.0 -2.0v-10.0a2.0 2.0 0 0 1 2.0 -2.0z", "M6 9h7M6 12h7M6 15h4M19.5 9.5a4 4 0 0 1 0 5M22 7.5a7 7 0 0 1 0 9"), fills = emptyList())

    // pest glyphs — stroked outlines, solid eyes/dots in `fill`.
    val i_roach = ProblemGlyph(strokes = listOf("M7.8 13.5a4.2 7.0 0 1 0 8.4 0a4.2 7.0 0 1 0 -8.4 0", "M10.4 4.8a1.6 1.6 0 1 0 3.2 0a1.6 1.6 0 1 0 -3.2 0", "M11 3.6L8.5 1.5M13 3.6l2.5-2.1M12 7v13M7.9 10.5L4 8.5M7.8 14.5L4 15.3M8.6 17.8L5.8 21M16.1 10.5L20 8.5M16.2 14.5l3.8.8M15.4 17.8l2.8 3.2"), fills = emptyList())
    /**
     * Three body parts stack down the centre line: circles of radius 2.2 at y 5 and y 11, then an
     * ellipse 6 wide and 7 tall centred at 12,18.
     */
    val i_ant = ProblemGlyph(strokes = listOf("M9.8 5.0a2.2 2.2 0 1 0 4.4 0a2.2 2.2 0 1 0 -4.4 0", "M9.8 11.0a2.2 2.2 0 1 0 4.4 0a2.2 2.2 0 1 0 -4.4 0", "M9.0 18.0a3.0 3.5 0 1 0 6.0 0a3.0 3.5 0 1 0 -6.0 0", "M10 10l-4-2M10 12.5l-4 2M14 10l4-2M14 12.5l4 2M10 16.5l-3.5 3M14 16.5l3.5 3M11 3.2L9.3 1.3M13 3.2l1.7-1.9"), fills = emptyList())
    val i_mosq = ProblemGlyph(strokes = listOf("M10.2 6.5a1.8 1.8 0 1 0 3.6 0a1.8 1.8 0 1 0 -3.6 0", "M12 4.7V1.5M12 8.3V19M12 10.5c-4-5-9-4.5-9-1.5s5 3.5 9 1.5M12 10.5c4-5 9-4.5 9-1.5s-5 3.5-9 1.5M10.5 14.5l-4 3M13.5 14.5l4 3M10.5 17.5L8 21M13.5 17.5L16 21"), fills = emptyList())
    val i_termite = ProblemGlyph(strokes = listOf("M9.7 4.8a2.3 2.3 0 1 0 4.6 0a2.3 2.3 0 1 0 -4.6 0", "M8.6 14.0a3.4 6.8 0 1 0 6.8 0a3.4 6.8 0 1 0 -6.8 0", "M8.7 10.5L4.5 9.3M8.6 14H4.5M8.8 17.5l-4 1.2M15.3 10.5l4.2-1.2M15.4 14h4.1M15.2 17.5l4 1.2M10.6 3L9 1.2M13.4 3L15 1.2"), fills = emptyList())
    val i_bedbug = ProblemGlyph(strokes = listOf("M3 19V10.5h18V19M3 16h18M6 10.5V7.5h5v3", "M14.1 5.5a2.4 2.4 0 1 0 4.8 0a2.4 2.4 0 1 0 -4.8 0", "M14.3 4l-1.5-1.3M18.7 4l1.5-1.3M14 6.5l-1.8.6M19 6.5l1.8.6"), fills = emptyList())
    /**
     * The last two strings add a radius-1.8 circle centred at 20,20 and a short line leaving it
     * toward 23,17.
     */
    val i_wasp = ProblemGlyph(strokes = listOf("M8 4.5h8M5 8.5h14M3.5 12.5h17M5 16.5h14M8 20.5h8M11 20.5v-3h2v3", "M18.2 20.0a1.8 1.8 0 1 0 3.6 0a1.8 1.8 0 1 0 -3.6 0", "M21.5 18.5l1.5-1.5"), fills = emptyList())
    /**
     * The fill is a radius-0.9 dot centred at 6,13.3, separate from the stroked radius-2 circle
     * centred at 7.5,9.3.
     */
    val i_rat = ProblemGlyph(strokes = listOf("M20.5 15c0-4-3.8-7-8.5-7-4.3 0-7.6 2.4-8.6 5.8A2.8 2.8 0 0 0 6.1 17.5H18a2.5 2.5 0 0 0 2.5-2.5z", "M5.5 9.3a2.0 2.0 0 1 0 4.0 0a2.0 2.0 0 1 0 -4.0 0", "M20.5 15c2 0 2.6 2 1.5 3.6M2 12.5l2 .6M2 16l2-.6"), fills = listOf("M5.1 13.3a0.9 0.9 0 1 0 1.8 0a0.9 0.9 0 1 0 -1.8 0"))
    /**
     * Inside l2.5-3 -2-2.2 the second coordinate pair continues the same relative line command, so
     * the segment bends twice without repeating l.
     */
    val i_scorp = ProblemGlyph(strokes = listOf("M4 14c0-2.4 2.6-4 6-4s6 1.6 6 4-2.6 4-6 4-6-1.6-6-4z", "M6.2 16.8L4.5 19.5M9 17.8l-.8 3M11 17.8l.8 3M13.8 16.8l1.7 2.7M6 11.2L3.5 8.2 5.5 6M14 11.2l2.5-3 -2-2.2M16 14c3.2 0 5.3-1.7 5.3-4.3 0-1.5-.9-2.6-2.1-2.9M19.4 6.6l-.9-2"), fills = emptyList())
    /**
     * The filled dot has radius 0.8 and is centred at 16,9.5, inside the stroked body outline.
     */
    val i_bird = ProblemGlyph(strokes = listOf("M4.5 13.5c0-4 3.3-6.5 7.5-6.5 2.8 0 4.8 1.3 5.8 3.2l3.2 1-3.2 1.2c-.6 3-3 4.6-5.8 4.6H6.5c-1.3 0-2-1.2-2-3.5z", "M8.5 12c2-1.8 5-1.8 7 0M9.5 17v3M13 17v3M3 21h18"), fills = listOf("M15.2 9.5a0.8 0.8 0 1 0 1.6 0a0.8 0.8 0 1 0 -1.6 0"))
    // Shield with check mark.
    val i_shield = ProblemGlyph(strokes = listOf("M12 2.5l8 3v6c0 5-3.5 8.6-8 10-4.5-1.4-8-5-8-10v-6z", "M8.5 12l2.5 2.5 4.5-5"), fills = emptyList())

    // Problem-type glyphs.
    val i_pipe = ProblemGlyph(strokes = listOf("M4 8h6l2 3h8", "M4 16h7l2-3h7", "M8 8v8", "M16 11v5"), fills = emptyList())
    val i_tap = ProblemGlyph(strokes = listOf("M8 4v6", "M5 10h8v3a4 4 0 0 1-8 0z", "M9 17v3", "M15 8c3 0 4 2 4 4"), fills = emptyList())
    /**
     * Each rectangle is an absolute H or h run plus a vertical edge and z. The middle shape swaps
     * its bottom edge for a radius-5 arc.
     */
    val i_toilet = ProblemGlyph(strokes = listOf("M8 4h8v3H8z", "M7 7h10v5a5 5 0 0 1-10 0z", "M9 17h6v3H9z"), fills = emptyList())
    val i_drain = ProblemGlyph(strokes = listOf("M12 4v6", "M8 7l4 3 4-3", "M5 14h14", "M7 18h10", "M9 21h6"), fills = emptyList())
    val i_shower = ProblemGlyph(strokes = listOf("M8 6h8", "M12 6v3", "M8 12c0 3 8 3 8 0", "M9 16v2", "M12 16v2", "M15 16v2"), fills = emptyList())
    /**
     * A plain 8-by-18 rectangle with an h.01 dot at 15,12 on its right edge. The dot depends on
     * stroke caps in the same way as i_kb.
     */
    val i_door = ProblemGlyph(strokes = listOf("M7 3h8v18H7z", "M15 12h.01"), fills = emptyList())
    val i_window = ProblemGlyph(strokes = listOf("M4 5h16v14H4z", "M12 5v14", "M4 12h16"), fills = emptyList())
    val i_leaf = ProblemGlyph(strokes = listOf("M5 19C5 10 12 4 20 4 20 14 14 20 5 19z", "M8 16c3-3 6-6 9-8"), fills = emptyList())
    val i_hammer = ProblemGlyph(strokes = listOf("M4 14l6-6 3 3-6 6z", "M10 8l3-3 4 4-3 3", "M14 14l5 5"), fills = emptyList())
    val i_cam = ProblemGlyph(strokes = listOf("M4 8h10v9H4z", "M14 11l6-3v9l-6-3"), fills = emptyList())
    /**
     * A single closed outline mixing curves with a radius-5 arc. The arc runs from 15,17 to 5,17,
     * forming the rounded base.
     */
    val i_flame = ProblemGlyph(strokes = listOf("M12 3c2 4-2 5-1 8 2 1 4 3 4 6a5 5 0 0 1-10 0c0-3 2-4 3-6 0 2 2 2 2 0C9 8 10 6 12 3z"), fills = emptyList())
    val i_tank = ProblemGlyph(strokes = listOf("M6 7c0-2 12-2 12 0v10c0 2-12 2-12 0z", "M6 7c0 2 12 2 12 0", "M6 12c0 2 12 2 12 0"), fills = emptyList())
    val i_brush = ProblemGlyph(strokes = listOf("M5 15c4 0 5-2 7-2s3 2 7 2", "M8 15v3h8v-3", "M9 8V4h6v4"), fills = emptyList())
    val i_box = ProblemGlyph(strokes = listOf("M4 8l8-4 8 4-8 4z", "M4 8v8l8 4 8-4V8", "M12 12v8"), fills = emptyList())
    /**
     * Three 4-unit bands fill y 6 to 18. The single vertical joints sit at x 8, 14 and 7, one per
     * band, so they do not line up.
     */
    val i_wall = ProblemGlyph(strokes = listOf("M4 6h16v4H4z", "M4 10h16v4H4z", "M4 14h16v4H4z", "M8 6v4", "M14 10v4", "M7 14v4"), fills = emptyList())
    /**
     * After the first arc, the next seven numbers form a second arc with the command letter left
     * implicit. The result is a radius-4 circle centred at 12,12, with six separate spoke strokes
     * around it.
     */
    val i_gear = ProblemGlyph(strokes = listOf("M12 8a4 4 0 1 0 0 8 4 4 0 0 0 0-8z", "M12 3v2.5", "M12 18.5V21", "M4.5 7.5l2 1.2", "M17.5 15.3l2 1.2", "M4.5 16.5l2-1.2", "M17.5 8.7l2-1.2"), fills = emptyList())
}
