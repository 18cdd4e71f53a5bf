/*
 * Holds a fixed lookup table from dotted pest problem keys to ProblemGlyph values, each produced
 * by passing one or more SVG-style path strings to g. The table is a single read-only map inside
 * an object, so it is built once on first access and shared by every caller. Reading a key it
 * lacks gives null rather than throwing.
 */
package om.tikram.app.feature.ask

/** dedicated pest problem glyphs */
internal object GlyphsDedicated {
    /**
     * Ten keys, four under pest.insects and six under pest.animals, all distinct, so no later pair
     * in mapOf replaces an earlier one and iteration follows the written order. Every entry passes
     * only positional path strings. Coordinates here reach 21. For example,
     * "pest.animals.bird-nets" starts with "M3 3h18v18h-18z", a square from 3,3 to 21,21. Its
     * other two strings add lines at 8, 13 and 18 on each axis, giving cells 5 units wide and a
     * 3-unit last row and column.
     */
    val map: Map<String, ProblemGlyph> = mapOf(
        "pest.insects.fleas-ticks" to g(
            "M4.9 14a1.1 1.1 0 1 0 2.2 0a1.1 1.1 0 1 0 -2.2 0","M10.9 14a1.1 1.1 0 1 0 2.2 0a1.1 1.1 0 1 0 -2.2 0",
            "M8 9a1 1 0 1 0 2 0a1 1 0 1 0 -2 0","M6 14c1-4 2-4 3-1","M12 14c-1-4-2-4-3-1","M9 8V4"
        ),
        "pest.insects.spiders" to g(
            "M9.6 13a2.4 2.4 0 1 0 4.8 0a2.4 2.4 0 1 0 -4.8 0","M10.5 8a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0",
            "M12 11L6 6M12 11L5 11M12 11l-5 5M12 12l-3 7","M12 11l6-5M12 11l7 0M12 11l5 5M12 12l3 7"
        ),
        "pest.insects.centipedes" to g(
            "M3 12h18","M6 12l-1.2-3M6 12l-1.2 3","M10 12l-1-3M10 12l-1 3","M14 12l-1-3M14 12l-1 3","M18 12l-1-3M18 12l-1 3",
            "M2.8 12a1.2 1.2 0 1 0 2.4 0a1.2 1.2 0 1 0 -2.4 0"
        ),
        "pest.insects.ants-electrics" to g(
            "M5.4 7a1.6 1.6 0 1 0 3.2 0a1.6 1.6 0 1 0 -3.2 0","M5.2 12a1.8 1.8 0 1 0 3.6 0a1.8 1.8 0 1 0 -3.6 0",
            "M4.8 17a2.2 2.2 0 1 0 4.4 0a2.2 2.2 0 1 0 -4.4 0","M7 5L5 2M9 5l2-3","M14 8l3 2h-2l1 3"
        ),
        "pest.animals.stray-cats" to g(
            "M4 15c0-4 3-7 8-7s8 3 8 7v3H4z","M6 8L4 3l4 3","M14 8l2-5 2 5","M18 14h3",
            "M7.4 13a0.6 0.6 0 1 0 1.2 0a0.6 0.6 0 1 0 -1.2 0","M11.4 13a0.6 0.6 0 1 0 1.2 0a0.6 0.6 0 1 0 -1.2 0"
        ),
        "pest.animals.bird-nets" to g(
            "M3 3h18v18h-18z","M3 8h18M3 13h18M3 18h18","M8 3v18M13 3v18M18 3v18"
        ),
        "pest.animals.lizards" to g(
            "M3 14c3-1 5-5 8-5 3 0 5 2 8 1","M16 9c2-3 4-3 5-1","M6 14l-2 3M9 15l-1 3M12 15l1 3",
            "M17.4 8a0.6 0.6 0 1 0 1.2 0a0.6 0.6 0 1 0 -1.2 0"
        ),
        "pest.animals.dead-animal" to g(
            "M6 16c0-3 12-3 12 0v3H6z","M8.3 14a0.7 0.7 0 1 0 1.4 0a0.7 0.7 0 1 0 -1.4 0",
            "M11.3 13a0.7 0.7 0 1 0 1.4 0a0.7 0.7 0 1 0 -1.4 0","M14.3 14a0.7 0.7 0 1 0 1.4 0a0.7 0.7 0 1 0 -1.4 0",
            "M7 8c0 2 1.2 2 1.2 4M12 7c0 2 1.2 2 1.2 4M17 8c0 2 1.2 2 1.2 4"
        ),
        "pest.animals.ceiling-noises" to g(
            "M3 6h18","M7 6v4M17 6v4","M5 15c2-2 3-2 5 0","M12 16c2-2 3-2 5 0","M14 12h.01"
        ),
        "pest.animals.bats" to g(
            "M12 13c-2 0-3 2-8 1 3-1 4-5 4-7 1 2 2 3 4 3s3-1 4-3c0 2 1 6 4 7-5 1-6-1-8-1z",
            "M9.4 12a0.6 0.6 0 1 0 1.2 0a0.6 0.6 0 1 0 -1.2 0","M13.4 12a0.6 0.6 0 1 0 1.2 0a0.6 0.6 0 1 0 -1.2 0"
        ),
    )
}
