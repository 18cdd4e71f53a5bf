/*
 * Holds a fixed lookup table that turns a problem-item id such as "electrical.fan" into a
 * ProblemGlyph, whose shape is given as strings of SVG path data. Each glyph is built by g from
 * one or more positional path strings, and one entry also passes a fills argument built by f. The
 * table is a read-only value on a Kotlin object, so it is built once, on the object's first
 * access, and shared after that. Ids take a dotted category.item form under the prefixes
 * electrical, appliances and pest, and the comment lines in the map group them under those same
 * headings.
 */
package om.tikram.app.feature.ask

// Problem-item id → glyph map (electrical, appliances, pest control).
internal object GlyphsItems2 {

    /**
     * Keys must stay unique, because mapOf silently keeps only the last pair for a repeated key,
     * so a copied entry would replace the earlier glyph. An id that is not listed gives null from
     * map[id]. The map keeps the order in which the entries are written. One string can hold
     * several subpaths, because each M starts a new one. Coordinates run from about 0 to 20. A
     * full circle is written as two half arcs: "M2 10a8 8 0 1 0 16 0a8 8 0 1 0 -16 0" goes from
     * (2,10) to (18,10) and back again, which traces radius 8 around (10,10).
     */
    val map = mapOf<String, ProblemGlyph>(
        "electrical.power" to g(
            "M2 10a8 8 0 1 0 16 0a8 8 0 1 0 -16 0",
            "M11.5 4.5L7.5 10.5h3.5l-1 5 4-6.5H10.5z",
        ),
        "electrical.socket" to g(
            "M4 2h12a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2z",
            "M10 6v2.5M5.5 12.5h2.5M12 12.5h2.5",
        ),
        "electrical.light" to g(
            // Bulb: dome + neck lines + base ring.
            "M10 2.5a5 5 0 0 1 2.8 9.1c-.6.5-.8 1-.8 1.9H8c0-.9-.2-1.4-.8-1.9A5 5 0 0 1 10 2.5z",
            "M8 16h4M8.7 18.5h2.6",
        ),
        "electrical.fan" to g(
            // Ceiling fan: hub + 4 blades.
            "M10 2v3",
            "M8 8a2 2 0 1 0 4 0a2 2 0 1 0 -4 0",
            "M8 8H2M12 8h6M9 10l-3 6M11 10l3 6",
        ),
        "electrical.board" to g(
            // Breaker cabinet: panel frame + rows of breaker switches.
            "M3.5 2h13A1.5 1.5 0 0 1 18 3.5v12a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 15.5v-12A1.5 1.5 0 0 1 3.5 2z",
            "M5 5.5v3M8.5 5.5v3M12 5.5v3M15.5 5.5v3",
            "M4 9.5h12M5 11v3M8.5 11v3M12 11v3",
        ),
        "electrical.outdoor" to g(
            "M6 6h8l1.5 8h-11z",
            "M8.5 6V4h3v2M10 4V2",
            "M6 14v2h8v-2",
            "M17 8l1.5-1M17 11h1.5",
        ),
        "electrical.supply" to g(
            "M3.5 2h13A1.5 1.5 0 0 1 18 3.5v13a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 16.5v-13A1.5 1.5 0 0 1 3.5 2z",
            "M5 5h10v3.5H5z",
            "M8 13a2 2 0 1 0 4 0a2 2 0 1 0 -4 0",
            "M10 13l1-1.4",
        ),
        "electrical.doorbell" to g(
            // Doorbell: board + button + chime arcs.
            "M7 2h6a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2z",
            "M7.5 8a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0",
            "M17 6a4 4 0 0 1 0 5M2.5 6a4 4 0 0 0 0 5",
        ),
        "electrical.wiring" to g(
            // Bare wiring: two braided strands.
            "M2 6c4 0 4 8 8 8s4-8 8-8",
            "M2 14c4 0 4-8 8-8s4 8 8 8",
        ),
        "electrical.chandelier" to g(
            // Chandelier: a body with several drops + bulbs.
            "M10 2v3.5M4 5.5h12M5 5.5v4.5M10 5.5v5M15 5.5v4.5",
            "M3.5 11.5a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0",
            "M8.5 12a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0",
            "M13.5 11.5a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0",
        ),
        "electrical.stabiliser" to g(
            // AVR: box with a wave (filtered voltage) + terminals.
            "M3.5 3h13A1.5 1.5 0 0 1 18 4.5v10a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 13.5v-10A1.5 1.5 0 0 1 3.5 3z",
            "M4.5 9.5c1.5-3 3-3 4.5 0s3 3 4.5 0",
            "M15.5 9.5h.01",
            "M6 15.5v2M14 15.5v2",
        ),
        "electrical.backup" to g(
            // Emergency light / inverter battery: battery outline + filled bolt.
            "M3.5 5.5h11A1.5 1.5 0 0 1 16 7v7a1.5 1.5 0 0 1-1.5 1.5h-11A1.5 1.5 0 0 1 2 14V7a1.5 1.5 0 0 1 1.5-1.5z",
            "M16 9h2v3h-2",
            fills = f("M9.5 7.5L7 11h2l-.5 2.5L11 10H9z"),
        ),
        "electrical.generator" to g(
            // Generator / stand-by power: generator box + exhaust stack + wheels.
            "M3.5 7h10A1.5 1.5 0 0 1 15 8.5V15H2V8.5A1.5 1.5 0 0 1 3.5 7z",
            "M12 7V3.5h3",
            "M4 16.5a1 1 0 1 0 2 0a1 1 0 1 0 -2 0M11 16.5a1 1 0 1 0 2 0a1 1 0 1 0 -2 0",
            "M8 9.5l-1.5 2.5h2l-1 2",
        ),
        "electrical.ev-charger" to g(
            // EV charger: pump body + cable + plug.
            "M3 17V3a1 1 0 0 1 1-1h5a1 1 0 0 1 1 1v14",
            "M5 4.5h3v3H5z",
            "M6.5 9.5l-1.5 3h2l-1 3",
            "M10 6h3.5a2 2 0 0 1 2 2v2.5",
            "M14 10.5h3v3h-3z",
        ),
        "electrical.lift" to g(
            // Lift / elevator: shaft + car + arrows.
            "M3.5 2h13A1.5 1.5 0 0 1 18 3.5V18H2V3.5A1.5 1.5 0 0 1 3.5 2z",
            "M10 6v12M4 6h12",
            "M6 4.5l1-1.5 1 1.5M12 3l1 1.5 1-1.5",
        ),
        "electrical.stair-lift" to g(
            // Stair lift: stairs + the chair rail + seat.
            "M2 17h4v-4h4V9h4V5h4",
            "M3.5 3.5v5h4M3.5 6h4V3.5",
        ),
        // — Appliances —
        "appliances.fridge" to g(
            "M4 2h10a1.5 1.5 0 0 1 1.5 1.5v14A1.5 1.5 0 0 1 14 19H4a1.5 1.5 0 0 1-1.5-1.5v-14A1.5 1.5 0 0 1 4 2z",
            "M2.5 8h13",
            "M12.5 4.5v2M12.5 10.5v3",
        ),
        "appliances.freezer" to g(
            "M3 5h14a1 1 0 0 1 1 1v11H2V6a1 1 0 0 1 1-1z",
            "M2 8.5h16M8 7h4",
            "M10 11v4.5M8 12.1l4 2.3M8 14.4l4-2.3",
        ),
        "appliances.dishwasher" to g(
            "M3.5 2h13A1.5 1.5 0 0 1 18 3.5v13a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 16.5v-13A1.5 1.5 0 0 1 3.5 2z",
            "M2 5.5h16M5 3.8h.01M7.5 3.8h.01",
            "M6 12.5a2 2 0 1 0 4 0a2 2 0 1 0 -4 0",
            "M11 12.5a2 2 0 1 0 4 0a2 2 0 1 0 -4 0",
        ),
        "appliances.oven" to g(
            "M3.5 2h13A1.5 1.5 0 0 1 18 3.5v13a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 16.5v-13A1.5 1.5 0 0 1 3.5 2z",
            "M5 4.5h.01M8 4.5h.01M11 4.5h.01",
            "M5 8h10v6.5H5z",
            "M7 10.5h6",
        ),
        "appliances.hob" to g(
            "M3.5 4h13A1.5 1.5 0 0 1 18 5.5v9a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 14.5v-9A1.5 1.5 0 0 1 3.5 4z",
            "M4.5 8a2 2 0 1 0 4 0a2 2 0 1 0 -4 0M11.5 8a2 2 0 1 0 4 0a2 2 0 1 0 -4 0",
            "M4.5 12.5a2 2 0 1 0 4 0a2 2 0 1 0 -4 0M11.5 12.5a2 2 0 1 0 4 0a2 2 0 1 0 -4 0",
        ),
        "appliances.microwave" to g(
            "M3.5 3h13A1.5 1.5 0 0 1 18 4.5v10a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 13.5v-10A1.5 1.5 0 0 1 3.5 3z",
            "M4.5 5.5h8v7h-8z",
            "M15 6.5h.01M15 9h.01M15 11.5h.01",
            "M5 15v1.5M15 15v1.5",
        ),
        "appliances.hood" to g(
            "M5 6h10l3 6H2z",
            "M8 6V2h4v4",
            "M6.5 14h.01M13.5 14h.01",
        ),
        "appliances.dispenser" to g(
            "M4 8h10a1 1 0 0 1 1 1v8a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V9a1 1 0 0 1 1-1z",
            "M6.5 8V4a2.5 2.5 0 0 1 5 0v4",
            "M7 11.5v1.5M11 11.5v1.5M6 15.5h6",
        ),
        "appliances.washer" to g(
            "M3.5 2h13A1.5 1.5 0 0 1 18 3.5v13a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 16.5v-13A1.5 1.5 0 0 1 3.5 2z",
            "M5.5 11a4.5 4.5 0 1 0 9 0a4.5 4.5 0 1 0 -9 0",
            "M4 4h4M14.5 4h.01",
            "M8 11.5c.7-.7 1.3-.7 2 0s1.3.7 2 0",
        ),
        "appliances.dryer" to g(
            "M3.5 2h13A1.5 1.5 0 0 1 18 3.5v13a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 16.5v-13A1.5 1.5 0 0 1 3.5 2z",
            "M5.5 11a4.5 4.5 0 1 0 9 0a4.5 4.5 0 1 0 -9 0",
            "M4 4h.01M6.5 4h.01M9 4h.01",
            "M8.5 9.5c0 1 1 1 1 2s-1 1-1 2M11.5 9.5c0 1 1 1 1 2s-1 1-1 2",
        ),
        "appliances.water-cooler" to g(
            "M4 2h10a1.5 1.5 0 0 1 1.5 1.5V18H2.5V3.5A1.5 1.5 0 0 1 4 2z",
            "M15.5 5h2v1.5",
            "M16 8.5h2.5l-.4 3h-1.7z",
            "M8 6h.01M6 13h5M6 15h5",
        ),
        "appliances.tv" to g(
            "M3.5 3h13A1.5 1.5 0 0 1 18 4.5v9a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 13.5v-9A1.5 1.5 0 0 1 3.5 3z",
            "M10 15v2.5M6 17.5h8",
        ),
        "appliances.small" to g(
            "M4.5 7h8.5a1 1 0 0 1 1 1v7.5a1.5 1.5 0 0 1-1.5 1.5H5a1.5 1.5 0 0 1-1.5-1.5V8a1 1 0 0 1 1-1z",
            "M6 7V5h5.5v2",
            "M14 9h2a1.5 1.5 0 0 1 0 3h-2",
            "M3.5 9L1.5 8",
        ),
        "appliances.gym" to g(
            "M3 7h3v6H3zM14 7h3v6h-3z",
            "M6 10h8",
            "M1.5 8.5v3M18.5 8.5v3",
        ),
        "appliances.other" to g(
            "M7.5 3v6M12.5 3v6",
            "M4.5 9h11v2.5a5.5 5.5 0 0 1-11 0z",
            "M10 17v2",
        ),
        // — Pest control —
        "pest.insects" to g(
            "M3 10a7 7 0 1 0 14 0a7 7 0 1 0 -14 0",
            "M10 3v14",
            "M6.5 8h.01M13.5 8h.01M7 13h.01M13 13h.01",
            "M8 3.5L6.5 1.8M12 3.5l1.5-1.7",
        ),
        "pest.animals" to g(
            "M6.5 13a3.5 3 0 1 0 7 0a3.5 3 0 1 0 -7 0",
            "M3 9.5a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0M6.5 6a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0",
            "M10.5 6a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0M14 9.5a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0",
        ),
        "pest.service" to g(
            "M5 7h7a1 1 0 0 1 1 1v9a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V8a1 1 0 0 1 1-1z",
            "M7 7V4.5h3V7M10 4.5h2",
            "M14.5 4h.01M16.5 6.5h.01M15 9.5h.01M17.5 2.5h.01",
        ),
        "pest.stored" to g(
            "M4 6h10v10a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2z",
            "M5 6V3.5h8V6",
            "M7 11h.01M10 10h.01M8.5 13.5h.01",
        ),
    )
}
