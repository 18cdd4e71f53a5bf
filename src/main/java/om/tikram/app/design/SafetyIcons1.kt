/*
 * Builds SVG path data for the safety-card glyphs, and safetyGlyphA maps each SafetyIcon to a
 * SafetyGlyph of stroke paths, filled paths, GlyphPart entries and an optional slash. rr traces a
 * rounded rectangle clockwise. For example, rr(13f, 16f, 18f, 26f, 5f) starts at (18,16), runs 8
 * across, arcs to (31,21), runs 16 down, and turns the remaining three corners the same way. With
 * r at or below zero it draws four straight sides instead. circle starts at the left point and
 * closes with two half-arcs. FLAME, PHONE and the snake paths are each reused by several glyphs,
 * so editing one changes every glyph that uses it.
 */
package om.tikram.app.design

// SVG path d-strings for the safety-card glyphs.

/** A rounded rect `x,y,w,h` with radius `r` as an SVG `d`. */
fun rr(x: Float, y: Float, w: Float, h: Float, r: Float = 0f): String =
    if (r <= 0f) "M$x ${y}h${w}v${h}h${-w}z"
    else "M${x + r} ${y}h${w - 2 * r}a$r $r 0 0 1 $r ${r}v${h - 2 * r}a$r $r 0 0 1 ${-r} ${r}h${2 * r - w}a$r $r 0 0 1 ${-r} ${-r}v${2 * r - h}a$r $r 0 0 1 $r ${-r}z"

/** A full circle. */
fun circle(cx: Float, cy: Float, r: Float): String =
    "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0"

/**
 * Outer flame outline, stroked by Fire and NoFlame and drawn as a GlyphPart inside NoWaterOnFire.
 */
const val FLAME =
    "M24 6C25 13 15 17 15 26a9 9 0 0 0 18 0c0-5-3-8-5-13-1 3-2.5 4.5-3.5 5C25 14 24.5 10 24 6z"
/**
 * Inner flame tongue, which Fire and NoFlame stroke on top of FLAME.
 */
private const val FLAME_INNER = "M24 22c-1.5 2.5-3.5 4-3.5 6a3.5 3.5 0 0 0 7 0c0-2-2-3.5-3.5-6z"

/** Phone handset (used by the Phone glyph and composed into Phone9999). */
private const val PHONE =
    "M14 6h6l3 8-4 3c2 5 7 10 12 12l3-4 8 3v6c0 2.2-1.8 4-4 4C21 38 10 27 10 10c0-2.2 1.8-4 4-4z"

/** Stroke width of the safety glyphs. */
const val SAFETY_GLYPH_STROKE = 3.2f

/** Diagonal slash path and its stroke width. */
const val SAFETY_SLASH = "M8 8l32 32"
/**
 * The slash stroke is wider than SAFETY_GLYPH_STROKE, 4 against 3.2, so it stands out over the
 * glyph lines it crosses.
 */
const val SAFETY_SLASH_STROKE = 4f
/**
 * BiteSting and NoCatch share the same body, head circle, tongue and eye fill, and differ only in
 * NoCatch's slash.
 */
private const val SNAKE_BODY =
    "M6 38c6 2 12 1 15-3c3-4 1-8-4-10c-5-2-6-7-2-10c3-2 7-3 12-1"
/**
 * The stem runs 4 units from (35.5,13) to (39.5,13), and both forks branch from that end point.
 */
private const val SNAKE_TONGUE = "M35.5 13h4M39.5 13l2.5-2.2M39.5 13l2.5 2.2"

/** The glyph for [icon], or null where this table has none. */
fun safetyGlyphA(icon: SafetyIcon): SafetyGlyph? = when (icon) {
    // The body rect spans x 13..31 and y 16..42, the second path sits on its top edge at y 16, and
    // the third holds two S-curves at x 36 and 41.
    SafetyIcon.Gas -> SafetyGlyph(listOf(
        rr(13f, 16f, 18f, 26f, 5f),
        "M18 16v-4h8v4M22 12V8M17 8h10",
        "M36 14c2.5 2.5 2.5 5 0 7.5s-2.5 5 0 7.5M41 10c2.5 2.5 2.5 5 0 7.5s-2.5 5 0 7.5"))
    SafetyIcon.Fire -> SafetyGlyph(listOf(FLAME, FLAME_INNER, "M8 11l2.5 2.5M40 9l-2.5 2.5"))
    // The bolt goes into parts rather than strokes, so it is drawn through a GlyphPart with its
    // own numeric settings.
    SafetyIcon.WaterElectric -> SafetyGlyph(
        strokes = listOf("M24 4c-6.5 8.5-12 14.5-12 21.5a12 12 0 0 0 24 0C36 18.5 30.5 12.5 24 4z"),
        parts = listOf(GlyphPart("M26.5 16l-6.5 9.5h5.5l-2 8 6.5-9.5h-5.5z", 2.6f, 1f, 0f, 0f)))
    // The only fill is a 1.1-radius dot placed inside the 4.5-radius head circle centred at
    // (31,13).
    SafetyIcon.BiteSting -> SafetyGlyph(
        strokes = listOf(SNAKE_BODY, circle(31f, 13f, 4.5f), SNAKE_TONGUE),
        fills = listOf(circle(32.5f, 12f, 1.1f)))
    // A triangle, then a 9-unit bar and a separate 1-unit segment below it.
    SafetyIcon.Warning -> SafetyGlyph(listOf("M24 7L43 40H5z", "M24 19v9", "M24 33.5v1"))
    SafetyIcon.Phone -> SafetyGlyph(listOf(PHONE))
    SafetyIcon.ShieldCheck -> SafetyGlyph(listOf(
        "M24 5l14 5.2v10.6c0 9.2-5.8 15.6-14 20.2-8.2-4.6-14-11-14-20.2V10.2z", "M17 24l5 5 9.5-10"))
    SafetyIcon.ArrowBack -> SafetyGlyph(listOf("M40 24H9M21 12L9 24l12 12"))
    SafetyIcon.Extinguisher -> SafetyGlyph(listOf(
        rr(12f, 17f, 16f, 25f, 5f), "M12 27h16",
        "M20 17v-6M15 11h10M15 11l-2.5-5h7.5",
        "M25 11c7 0 10 3 10 10v5", "M32 26h6v5h-6z"))
    // Uses the same flame paths as Fire but without the two side strokes, crossed by the slash.
    SafetyIcon.NoFlame -> SafetyGlyph(listOf(FLAME, FLAME_INNER), slash = true)
    SafetyIcon.ValveClose -> SafetyGlyph(listOf(
        rr(15f, 17f, 18f, 25f, 5f), "M20 17v-4h8v4M24 13V9M19 9h10",
        "M35 8a9 9 0 0 1 5 9M40 17l-3.2-1.6M40 17l1.6-3.2"))
    SafetyIcon.WindowOpen -> SafetyGlyph(listOf(
        rr(8f, 8f, 24f, 32f, 2f), "M20 8v32M8 24h24", "M32 10l10-5v38l-10-5"))
    SafetyIcon.Exit -> SafetyGlyph(listOf(
        "M30 42V7h12v35", circle(12f, 9f, 3.5f),
        "M12 14v12M12 18l-6 3M12 18l6 2M12 26l-5 12M12 26l6 11",
        "M19 9h7M23 6l3 3-3 3"))
    // The strokes list is empty, so the handset appears only through this GlyphPart.
    SafetyIcon.Phone9999 -> SafetyGlyph(emptyList(),
        parts = listOf(GlyphPart(PHONE, 4.8f, 0.66f, 8f, 0f)))
    SafetyIcon.PeopleOut -> SafetyGlyph(listOf(
        circle(13f, 9f, 3.5f), "M13 14v13M13 18l-5 4M13 18l5 3M13 27l-5 12M13 27l6 11",
        circle(26f, 17f, 2.8f), "M26 21v9M26 24l-3 3M26 24l4 2M26 30l-3 8M26 30l4 8",
        "M33 10h10M39 6l4 4-4 4"))
    SafetyIcon.NoTouch -> SafetyGlyph(listOf(
        "M13 24V13a3 3 0 0 1 6 0v9M19 22V9a3 3 0 0 1 6 0v13M25 22V11a3 3 0 0 1 6 0v11M31 22v-7a3 3 0 0 1 6 0v12",
        "M37 27c0 8-5 14-12 14h-3c-4 0-7-2-9-5l-6-9a3 3 0 0 1 5-3l1 2"), slash = true)
    // The fill sits in the lower half of the inner rect, at y 24..32.5 within y 13..35.
    SafetyIcon.MainSwitchOff -> SafetyGlyph(
        strokes = listOf(
            rr(9f, 6f, 30f, 36f, 3f), rr(17f, 13f, 12f, 22f, 3f),
            "M34 16v10M31 23l3 3 3-3"),
        fills = listOf(rr(19.5f, 24f, 7f, 8.5f, 1.5f)))
    // Two small drops are stroked directly, while the shared FLAME enters as a part, and the slash
    // crosses all three.
    SafetyIcon.NoWaterOnFire -> SafetyGlyph(
        strokes = listOf("M9 4c-2.4 3.4-4.2 5.4-4.2 7.8a4.2 4.2 0 0 0 8.4 0C13.2 9.4 11.4 7.4 9 4z",
            "M16 13c-1.8 2.5-3 4-3 5.8a3 3 0 0 0 6 0c0-1.8-1.2-3.3-3-5.8z"),
        parts = listOf(GlyphPart(FLAME, 3.2f, 1f, 5f, 3f)), slash = true)
    SafetyIcon.BoardWetNoTouch -> SafetyGlyph(listOf(
        rr(7f, 12f, 22f, 28f, 3f), "M13 20h10M13 26h10M13 32h10",
        "M37 4c-3 4.2-5.2 6.8-5.2 9.8a5.2 5.2 0 0 0 10.4 0C42.2 10.8 40 8.2 37 4z"), slash = true)
    // Three toggle rects sit at x 12, 21 and 30. Their fills sit high in the first and third (y
    // 15.5) and low in the middle one (y 21.5).
    SafetyIcon.BreakerOff -> SafetyGlyph(
        strokes = listOf(
            rr(7f, 8f, 34f, 32f, 3f), rr(12f, 14f, 6f, 14f, 2f),
            rr(21f, 14f, 6f, 14f, 2f), rr(30f, 14f, 6f, 14f, 2f), "M20 34h8"),
        fills = listOf(rr(13.5f, 15.5f, 3f, 5f),
            rr(22.5f, 21.5f, 3f, 5f), rr(31.5f, 15.5f, 3f, 5f)))
    SafetyIcon.NoTouchLight -> SafetyGlyph(listOf(
        "M22 7a9.5 9.5 0 0 1 5 17.6V28h-10v-3.4A9.5 9.5 0 0 1 22 7z", "M18 33h8M19.5 38h5",
        "M39 5c-2.4 3.4-4.2 5.4-4.2 7.8a4.2 4.2 0 0 0 8.4 0C43.2 10.4 41.4 8.4 39 5z"), slash = true)
    SafetyIcon.Bucket -> SafetyGlyph(listOf(
        "M4 8h10c4 0 5 6 10 6s6-6 10-6h10", "M24 18c-1.5 2-2.6 3.4-2.6 4.8a2.6 2.6 0 0 0 5.2 0C26.6 21.4 25.5 20 24 18z",
        "M11 29h26l-2.6 13H13.6z", "M14 29c0-4.4 4.5-7 10-7s10 2.6 10 7"))
    SafetyIcon.NoCatch -> SafetyGlyph(listOf(SNAKE_BODY, circle(31f, 13f, 4.5f), SNAKE_TONGUE),
        fills = listOf(circle(32.5f, 12f, 1.1f)), slash = true)
    // A ground line, a head circle at (10.5,30.5) and a flat body line ending at (40,39).
    SafetyIcon.PersonStill -> SafetyGlyph(listOf("M5 41h38", circle(10.5f, 30.5f, 4.5f),
        "M16 33h16l8 6", "M22 33l3 5"))
    SafetyIcon.Injury -> SafetyGlyph(listOf(circle(24f, 24f, 18f), "M24 15v18M15 24h18"))
    SafetyIcon.PressCloth -> SafetyGlyph(listOf(rr(8f, 30f, 32f, 10f, 3f), "M24 6v17M17 16l7 7 7-7"))
    // Keys not matched here, PanLid through DoorClose, fall to the null branch.
    SafetyIcon.StayWith -> SafetyGlyph(listOf(circle(16f, 13f, 5f), "M7 41c0-9 4-15 9-15s9 6 9 15",
        circle(33f, 17f, 4f), "M26 41c0-7 3-12 7-12s7 5 7 12"))
    else -> null   // icons without a glyph in this table
}
