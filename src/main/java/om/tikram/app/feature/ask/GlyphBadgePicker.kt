/*
 * Picks a small vector badge for a problem row and returns its path data. nameFor turns a problem
 * id and label into a badge name in three steps: an exact per-id override, then the first keyword
 * from the ordered RULES list found in a lowercased text built from the id's last dot segment and
 * the label, then FALLBACK. badgeFor looks that name up in map, whose entries hold SVG-style
 * stroke and fill path strings. The badge geometry sits inside the KNOCKOUT circle, and MARKS
 * gives corner dot paths indexed by dot count.
 */
package om.tikram.app.feature.ask

/**
 * Picks a small badge glyph for a problem row from its id and label: a per-id override first,
 * then the first keyword rule found in the id's last segment or the label, then [FALLBACK].
 */
object GlyphsBadges {
    /** Badge name used when no override or keyword rule matches. */
    const val FALLBACK = "sparkle"

    /** Picks the badge vocabulary name for a row: per-id override → keyword match (first rule wins) → [FALLBACK]. */
    fun nameFor(problemId: String, label: String): String {
        // The override is checked against the whole id, exactly and with case, before any keyword
        // test, so it beats every rule. For example, "pest.service.new-build" gives "bug". Without
        // the override, the text would be " new-build … ", and " new-" would match first, giving
        // "plus", because "pest" and "service" sit in the dropped prefix.
        OVERRIDES[problemId]?.let { return it }
        // substringAfterLast keeps the whole id when it has no dot. The padding spaces at both
        // ends let space-bounded keywords such as " add ", " ice " or " new " match at the very
        // start or end. lowercase() is locale-invariant, and every keyword is lowercase, so
        // matching ignores case. For example, id "ac.Not-Cooling" with label "Unit LOUD" gives "
        // not-cooling unit loud ". The single space joining the two parts also lets a phrase span
        // the id segment and the label.
        val haystack = " ${problemId.substringAfterLast('.')} $label ".lowercase()
        // Matching is a plain substring test, and the scan stops at the first hit in list order,
        // so the order decides the result. Specific phrases sit ahead of the general words they
        // contain: "burning smell" → flame comes before "smell" → smell, "wont-reset" → block
        // before "reset" → swap, and "disconnect" → swap before "connect" → plus. A later repeat
        // of a keyword never wins. Empty id and label give a text of two spaces, which no keyword
        // matches, so the result is FALLBACK.
        return RULES.firstOrNull { (kw, _) -> kw in haystack }?.second ?: FALLBACK
    }

    /** The [ProblemGlyph] for the badge name picked by [nameFor]. */
    fun badgeFor(problemId: String, label: String): ProblemGlyph = map.getValue(nameFor(problemId, label))

    /**
     * Keys are full problem ids, compared exactly. Each value must be a key of map, because
     * badgeFor uses getValue, which throws for an absent name. Adding an id here is how to force a
     * badge when the keyword rules would pick the wrong one.
     */
    val OVERRIDES: Map<String, String> = mapOf("pest.service.new-build" to "bug")

    /** Ordered substring keywords → badge name; the first match wins. */
    val RULES: List<Pair<String, String>> = listOf(
        "wont-reset" to "block", "won't reset" to "block", "burning smell" to "flame",
        "smells of burning" to "flame", "hot or buzzing" to "flame", "burning out" to "cross",
        "undercook" to "thermo", "temperature" to "thermo", "no hot water" to "cross",
        "no-hot-water" to "cross", "won't stop" to "clock", "wont-stop" to "clock",
        "needs emptying" to "bubbles", "power cut" to "power", "power-cut" to "power",
        "onto cars" to "bang", "by itself" to "bang", "winch" to "cross",
        "moving in" to "sparkle", "moving out" to "tick", "high bill" to "gauge",
        "too much electricity" to "gauge", "demoli" to "cross", "refrigerant" to "snow",
        "sewage back" to "wave", "stings" to "spots", "theft" to "bang", "stolen" to "bang",
        "escape" to "bang", "trapped" to "bang", "locked out" to "bang", "locked-out" to "bang",
        "locked in" to "bang", "locked-in" to "bang", "urgent" to "bang",
        "asbestos" to "bang", "contaminated" to "bang", "forgot" to "bang",
        "not sure" to "bang", " error" to "bang", " fault" to "bang", "check" to "tick",
        " test" to "tick", "inspect" to "tick", "report" to "tick", "defects" to "tick",
        "label" to "tick",
        "leak" to "drop", "drip" to "drop", "water inside" to "drop", "burst" to "wave",
        "flood" to "wave", "overflow" to "wave", "pooling" to "wave", "pools" to "wave",
        "ponding" to "wave", "soaked" to "wave", "damp" to "wave", "sweating" to "wave",
        "condensation" to "wave", " fog" to "wave", "coming in" to "wave", "soaking" to "wave",
        "rain" to "wave", "khareef" to "wave", " wet" to "wave", "backing up" to "wave",
        "spitting" to "bubbles", "air bubbles" to "bubbles", "foam" to "bubbles",
        "install" to "plus", " add " to "plus", " add," to "plus", " add-" to "plus",
        " new " to "plus", " new-" to "plus", " build " to "plus", "set up" to "plus",
        "set-up" to "plus", "setup" to "plus", " fit " to "plus", "put up" to "plus",
        " lay " to "plus", " make " to "plus", "reroute" to "swap", "disconnect" to "swap", "connect" to "plus",
        "assembl" to "plus", "hang " to "plus", "drill" to "plus", "copy" to "plus",
        "cover the" to "plus",
        "renovat" to "swap", "redesign" to "roller", "replac" to "swap",
        "upgrade" to "swap", "change" to "swap", "swap" to "swap", "convert" to "swap",
        "relocat" to "swap", "reset" to "swap", " move" to "swap", " moving" to "swap",
        "remov" to "swap", "take down" to "swap", "dismantle" to "swap", "disconnect" to "swap",
        "hoist" to "swap", "pull out" to "swap",
        "service" to "sparkle", "maintenance" to "sparkle", "contract" to "sparkle",
        "yearly" to "sparkle", " plan" to "sparkle", "preventive" to "sparkle",
        "treatment" to "sparkle",
        "pollination" to "sparkle", "harvest" to "sparkle", "trim" to "sparkle",
        "polish" to "sparkle", "mowing" to "sparkle",
        "disinfect" to "bubbles", "clean" to "bubbles",
        "wash" to "bubbles",
        "burning" to "flame", "burnt" to "flame", "fire" to "flame", "smoke" to "flame",
        "overheat" to "flame", "too hot" to "flame", "heat mode" to "flame", "won't light" to "flame",
        "flame" to "flame", "hot or" to "flame",
        "smell" to "smell", "musty" to "smell", "taste" to "smell", "fumes" to "smell",
        "odour" to "smell",
        "nois" to "bell", "buzz" to "bell", "humming" to "bell", "rattl" to "bell", "beep" to "bell",
        "gurgl" to "bell", "knock" to "bell", "banging" to "bell", "popping" to "bell",
        "rumbl" to "bell", "squeak" to "bell", "grind" to "bell", "clicking" to "bell",
        "sound" to "bell", "ringing" to "bell", "alarm" to "bell", "creak" to "bell",
        "cockroach" to "bug", "ants" to "bug", "termite" to "bug", "bed bug" to "bug",
        "mosquito" to "bug", "insect" to "bug", " bug" to "bug", "worm" to "bug",
        "gecko" to "bug", "lizard" to "bug", "weevil" to "bug", "moth" to "bug",
        "snail" to "bug", "slug" to "bug", "flea" to "bug", "ticks" to "bug",
        "spider" to "bug", "centipede" to "bug", "cricket" to "bug", "silverfish" to "bug",
        "frog" to "bug", "pest" to "bug",
        "not cooling" to "thermo", "not-cooling" to "thermo", "not heating" to "thermo",
        "not-heating" to "thermo", "not freezing" to "thermo", "not-freezing" to "thermo",
        "lukewarm" to "thermo", "comes out hot" to "thermo",
        "heater or chiller" to "thermo", "not drying" to "thermo", "not-drying" to "thermo",
        "too cold" to "snow", "freez" to "snow", "frost" to "snow",
        " ice " to "snow", " ice-" to "snow", "cold" to "snow",
        " heat " to "flame",
        "blocked" to "block", "block" to "block", "clog" to "block", "stuck" to "block",
        "stick" to "block",
        "stiff" to "block", " jam" to "block",
        "won't open" to "block", "wont-open" to "block", "won't close" to "block",
        "won't latch" to "block",
        "won't flush" to "block", "not-flushing" to "block", "not draining" to "block",
        "not-draining" to "block", "draining slowly" to "block", "won't move" to "block",
        " full" to "block",
        "drags" to "block", "hard to slide" to "block", "can't switch" to "block",
        "can't open" to "block", "not opening" to "block",
        "nonstop" to "clock", "won't switch off" to "clock", "keeps running" to "clock",
        "keeps switching" to "clock", "cycling" to "clock", "on all day" to "clock",
        "timer" to "clock",
        "slow" to "clock", "takes ages" to "clock",
        "weak" to "down", " low" to "down", " less" to "down", "not lasting" to "down",
        "not holding" to "down",
        "dropping" to "down", "losing" to "down", "runs out" to "down",
        "not filling" to "down", "not-filling" to "down", "empty" to "down",
        "no water" to "down", "no-water" to "down", "dimming" to "down",
        "flicker" to "down", "falling" to "down", "sinking" to "down",
        "won't start" to "power", "wont-start" to "power", "won't turn on" to "power",
        "wont-turn-on" to "power",
        "not turning on" to "power", "not-turning-on" to "power", "no power" to "power",
        "no-power" to "power", "not running" to "power", "not-running" to "power",
        " dead" to "power", "not charging" to "power", "not-charging" to "power",
        "doesn't work" to "power",
        "not working" to "cross", "not-working" to "cross", "not responding" to "cross",
        "no picture" to "cross",
        "not pumping" to "cross", "not-pumping" to "cross",
        "not spinning" to "cross", "not-spinning" to "cross", "not turning" to "cross",
        "not-turning" to "cross", "not recognised" to "cross", "won't lock" to "cross",
        "not tuned" to "cross", "no steam" to "cross", "keep failing" to "cross",
        "not flowing" to "cross",
        "broken" to "crack", "crack" to "crack", "chip" to "crack", "shatter" to "crack",
        "torn" to "crack", "damag" to "crack", "snapped" to "crack", "bent" to "crack",
        "rotten" to "crack",
        "worn" to "crack", "peel" to "crack", "blown" to "crack", "fallen" to "crack",
        "collaps" to "crack", "crumbl" to "crack", "spall" to "crack", "hollow" to "crack",
        "swollen" to "crack", "glass" to "crack",
        "loose" to "shift", "wobbl" to "shift", "sag" to "shift", "hanging" to "shift",
        "leaning" to "shift",
        "off its track" to "shift", "off-track" to "shift", "off track" to "shift",
        "uneven" to "shift", "settling" to "shift", "lifting" to "shift", "tilting" to "shift",
        "rocking" to "shift", "shaking" to "shift", "popping up" to "shift", "rippled" to "shift",
        "coming off" to "shift", "warped" to "shift", "slipping" to "shift",
        "dust" to "spots", "dirty" to "spots", "stain" to "spots", "mould" to "spots",
        "mold" to "spots", "algae" to "spots",
        "rust" to "spots", "corrod" to "spots", "grease" to "spots", "scale" to "spots",
        "soot" to "spots", "brown" to "spots", "cloudy" to "spots", "milky" to "spots",
        "green" to "spots", "black" to "spots", "yellow" to "spots", "faded" to "spots",
        "white" to "spots", "spots" to "spots", " sand" to "spots", " mud" to "spots",
        "droppings" to "spots", "junk" to "spots", "rubble" to "spots", "weeds" to "spots",
        "overgrown" to "spots", "waste" to "spots", "dying" to "spots", "diseased" to "spots",
        " sick" to "spots", "salt" to "spots", "chemicals" to "spots", "dull" to "spots",
        "trip" to "bolt", "shock" to "bolt", "surge" to "bolt", "spark" to "bolt",
        "electric" to "bolt", "power lines" to "bolt", "wires" to "bolt", "lightning" to "bolt",
        "offline" to "wifi", "wi-fi" to "wifi", "wifi" to "wifi", "internet" to "wifi",
        "network" to "wifi", " app " to "wifi", "remote" to "wifi", "sensor" to "wifi",
        "signal" to "wifi", "channels" to "wifi", "video" to "wifi", "smart" to "wifi",
        "voice" to "wifi", "fingerprint" to "wifi", "controller" to "wifi", "control panel" to "wifi",
        "receiver" to "wifi", "satellite" to "wifi", " dish" to "wifi",
        "bill" to "gauge", "meter" to "gauge", "pressure" to "gauge", " load" to "gauge",
        "paint" to "roller", "coating" to "roller", "touch-up" to "roller",
        "wallpaper" to "roller", "mural" to "roller", "finish" to "roller", "varnish" to "roller",
    )

    // The badge glyphs give their strokes as one array and their fills as a list.
    private fun g(strokes: Array<String>, fills: List<String> = emptyList()) = ProblemGlyph(strokes.toList(), fills)

    /**
     * Keyed by badge name. Every name that nameFor can return, from RULES, OVERRIDES or FALLBACK,
     * is a key here, so badgeFor's getValue call finds an entry for each of them. The leak-*
     * entries are not among those names and are reached only by indexing map directly. Each entry
     * passes its stroke paths as an array, which may be empty, and its fill paths through f. The
     * coordinates cluster around (18.5, 18.5), the centre of the radius-4.5 KNOCKOUT circle, so a
     * new badge should keep within that area.
     */
    val map: Map<String, ProblemGlyph> = mapOf(
        "drop" to g(
            arrayOf("M18.5 15.8c-1.3 1.7-2.2 2.8-2.2 3.9a2.2 2.2 0 0 0 4.4 0c0-1.1-.9-2.2-2.2-3.9z"),
        ),
        "wave" to g(
            arrayOf("M15.7 17.6c.9-.9 1.9-.9 2.8 0s1.9.9 2.8 0M15.7 20.2c.9-.9 1.9-.9 2.8 0s1.9.9 2.8 0"),
        ),
        "power" to g(
            arrayOf("M17.35 16.9a2.3 2.3 0 1 0 2.3 0M18.5 15.6v3"),
        ),
        "bolt" to g(
            arrayOf(),
            f("M19.6 15.3l-3 3.6h1.9l-.9 2.8 3-3.6h-1.9z"),
        ),
        "bell" to g(
            arrayOf("M16.4 20c.6-.6.6-1.4.6-2.4a1.5 1.5 0 0 1 3 0c0 1 0 1.8.6 2.4z", "M17.6 21.5h1.8"),
        ),
        "smell" to g(
            arrayOf("M16.9 21.2c0-1.4 1-1.4 1-2.8s-1-1.4-1-2.8M19.3 21.2c0-1.4 1-1.4 1-2.8s-1-1.4-1-2.8"),
        ),
        "crack" to g(
            arrayOf("M17.8 15.9l1.4 1.5-1.2 1.3 1.4 1.5-1.1 1.2"),
        ),
        "cross" to g(
            arrayOf("M16.4 16.4l4.2 4.2M20.6 16.4l-4.2 4.2"),
        ),
        "plus" to g(
            arrayOf("M18.5 15.6v5.8M15.6 18.5h5.8"),
        ),
        "swap" to g(
            arrayOf("M15.9 17.2h4.6l-1.4-1.4M21.1 19.8h-4.6l1.4 1.4"),
        ),
        "sparkle" to g(
            arrayOf(),
            f("M18.5 15.4l.9 2.2 2.2.9-2.2.9-.9 2.2-.9-2.2-2.2-.9 2.2-.9z"),
        ),
        "bubbles" to g(
            arrayOf("M16 19.6a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0", "M19.1 16.6a1.1 1.1 0 1 0 2.2 0a1.1 1.1 0 1 0 -2.2 0"),
        ),
        "snow" to g(
            arrayOf("M18.5 15.5v6M15.9 17l5.2 3M15.9 20l5.2-3"),
        ),
        "flame" to g(
            arrayOf(),
            f("M18.5 15.3c-.2 1.4-1.9 2.3-1.9 4.2a1.9 1.9 0 0 0 3.8 0c0-1-.5-1.6-.9-2.3-.2.6-.5.9-.8.9-.3-.9.2-1.9-.2-2.8z"),
        ),
        "thermo" to g(
            arrayOf("M18.5 15.7v3.4"),
            f("M17 20.5a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0z"),
        ),
        "block" to g(
            arrayOf("M15.9 18.5a2.6 2.6 0 1 0 5.2 0a2.6 2.6 0 1 0 -5.2 0M16.7 20.3l3.6-3.6"),
        ),
        "down" to g(
            arrayOf("M18.5 15.6v5.6M16.1 18.9l2.4 2.3 2.4-2.3"),
        ),
        "bang" to g(
            arrayOf("M18.5 15.5v3.6M18.5 21.4h.01"),
        ),
        "bug" to g(
            arrayOf("M17.1 18.6a1.4 2.1 0 1 0 2.8 0a1.4 2.1 0 1 0 -2.8 0", "M17.1 17.6l-1.2-.6M17.1 19.8l-1.2.6M19.9 17.6l1.2-.6M19.9 19.8l1.2.6M17.8 16.6l-.6-1M19.2 16.6l.6-1"),
        ),
        "spots" to g(
            arrayOf("M16.4 17.2h.01M20.3 16.8h.01M18.3 20.6h.01"),
        ),
        "roller" to g(
            arrayOf("M15.9 15.9h5.2v2.4h-5.2z", "M18.5 18.3v3.5"),
        ),
        "wifi" to g(
            arrayOf("M15.6 17.9a4.1 4.1 0 0 1 5.8 0M17.1 19.6a2 2 0 0 1 2.8 0M18.5 21.3h.01"),
        ),
        "clock" to g(
            arrayOf("M15.8 18.5a2.7 2.7 0 1 0 5.4 0a2.7 2.7 0 1 0 -5.4 0M18.5 16.9v1.7l1.2.8"),
        ),
        "gauge" to g(
            arrayOf("M15.8 19.6a2.8 2.8 0 0 1 5.4 0M18.5 19.6l1.3-1.7"),
        ),
        "shift" to g(
            arrayOf("M15.8 17.1h3.5M17.7 19.9h3.5"),
        ),
        "tick" to g(
            arrayOf("M15.9 18.7l1.8 1.8 3.4-3.8"),
        ),
        "leak-pipe" to g(
            arrayOf("M15.2 15.5h3.1v4.2h3.8v2h-5.8v-4.2h-1.1z", "M19.1 15.2l1.1-1M20.8 16.3l1.4-.3"),
        ),
        "leak-stain" to g(
            arrayOf(),
            f("M18.5 15.4c1.1 1.1 3.1 1.1 3.4 2.7.3 1.2-.5 2.8-1.8 3.1-1.2.3-1.8-.4-2.7-.1-1.2.4-2.6-.4-2.7-1.7-.2-1.4.8-2.2 1.1-3.1.3-.9 1.6-1.6 2.7-.9z"),
        ),
        "leak-running-meter" to g(
            arrayOf("M15.3 20.7a3.2 3.2 0 0 1 6.4 0M18.5 19.9l2-2.2", "M15.8 21.8h5.4"),
        ),
        "leak-burst" to g(
            arrayOf(),
            f("M18.5 14.7l1 2.2 2.3-1-1 2.3 2.1 1.1-2.4.5.1 2.5-2.1-1.3-1.4 2-.2-2.5-2.5.1 1.6-1.9-1.8-1.6 2.5.2z"),
        ),
        "leak-meter-joint" to g(
            arrayOf("M15.8 16.1h5.4v4.7h-5.4z", "M17.3 18.5a1.2 1.2 0 1 0 2.4 0a1.2 1.2 0 1 0 -2.4 0", "M18.5 18.5l.8-.8", "M18.5 21.3c-.5.7-.8 1.1-.8 1.5a.8.8 0 0 0 1.6 0c0-.4-.3-.8-.8-1.5z"),
        ),
        "leak-floor" to g(
            arrayOf("M15.2 16h6.6v6h-6.6z", "M18.5 16v2.1M15.2 19h6.6", "M17.3 19.7c-.6.8-1 1.3-1 1.8a1 1 0 0 0 2 0c0-.5-.4-1-1-1.8z"),
        ),
        "leak-yard" to g(
            arrayOf("M15.1 21.7c1.2-1 2.2-1 3.4 0s2.2 1 3.4 0", "M16.2 18.2l-.7-1.2M18.5 17.7v-1.8M20.8 18.2l.7-1.2"),
        ),
    )

    /** Circle path around the badge area. */
    const val KNOCKOUT = "M14 18.5a4.5 4.5 0 1 0 9 0a4.5 4.5 0 1 0 -9 0z"

    /** Corner dot marks: none, one, two or three dots. */
    val MARKS = listOf("", "M21.6 3.4h.01", "M21.6 3.4h.01M21.6 6.6h.01", "M21.6 3.4h.01M21.6 6.6h.01M21.6 9.8h.01")
}
