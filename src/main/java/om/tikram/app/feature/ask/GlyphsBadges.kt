package om.tikram.app.feature.ask

// Shorthand builders for glyph stroke and fill path lists.
internal fun g(vararg strokes: String, fills: List<String> = emptyList()) =
  ProblemGlyph(strokes.toList(), fills)

internal fun f(vararg paths: String): List<String> = paths.toList()

// ── header badge (GlyphSpec) ──────────────────────────────────────────────────
// Coarse badge → tone mapping.

internal fun glyphToneForBadge(badge: String): GlyphTone = when (badge) {
  "drop", "wave", "down" -> GlyphTone.Water
  "flame", "thermo" -> GlyphTone.Heat
  "bell" -> GlyphTone.Sound
  "wifi" -> GlyphTone.Connectivity
  "bolt", "power", "block", "cross" -> GlyphTone.Power
  "snow" -> GlyphTone.Cool
  "bang" -> GlyphTone.Alert
  "bug" -> GlyphTone.Pest
  "spots" -> GlyphTone.Dirt
  "plus", "tick" -> GlyphTone.Action
  "swap", "shift" -> GlyphTone.Change
  "gauge", "smell", "sparkle" -> GlyphTone.Neutral
  "clock" -> GlyphTone.Time
  "crack" -> GlyphTone.Structure
  "roller" -> GlyphTone.Finish
  "bubbles" -> GlyphTone.Water
  else -> GlyphTone.Neutral
}

// ── problem stroke palette ────────────────────────────────────────────────────
//
// Reads the tone of a problem id, narrowest first:
//
//   1. known plumbing.leak.* ids get their specific leak tones.
//   2. heat / sound / power / connectivity / water run off substrings of the
//      symptom (the part after the last '.'); "running" / "wont-stop" count as
//      water only for plumbing and irrigation ids; cool also matches the
//      "ice" token.
//   3. structure and painting are read off the symptom and the id's namespace.
//
// Everything else falls back to the badge mapping above.
internal fun glyphToneForProblem(id: String, badge: String): GlyphTone {
  // For "plumbing.leak.burst" the symptom is "burst"; an id without '.' is used whole.
  val symptom = id.substringAfterLast('.')
  // Used only for the whole-token "ice" test, so "device" or "price" never read as cool.
  val words = symptom.split('-')

  // Plain substring test: "nois" matches "noisy", and "trip" also matches "stripped".
  fun has(vararg words: String): Boolean = words.any(symptom::contains)

  // Exact ids only; any other plumbing.leak.* id falls through to the keyword rules.
  val leakTone = when (id) {
    "plumbing.leak.visible-pipe" -> GlyphTone.LeakPipe
    "plumbing.leak.hidden-stain" -> GlyphTone.LeakStain
    "plumbing.leak.meter-running" -> GlyphTone.LeakBill
    "plumbing.leak.burst" -> GlyphTone.LeakBurst
    "plumbing.leak.meter" -> GlyphTone.LeakMeter
    "plumbing.leak.floor" -> GlyphTone.LeakFloor
    "plumbing.leak.yard" -> GlyphTone.LeakYard
    else -> null
  }
  if (leakTone != null) return leakTone

  val heat = has("burn", "overheat", "fire", "too-hot", "hot-buzz", "runs-hot", "comes-out-hot")
  val sound = has("nois", "buzz", "hum", "rattl", "beep", "sound", "squeak", "creak", "banging")
  val power = has("shock", "trip", "no-power", "power-cut")
  val connect = has("wifi", "offline", "internet", "network")
  val leak = has("leak", "drip", "flood", "overflow", "refill")
  // Outside plumbing and irrigation ids, "running" alone sets no tone here.
  val running = (id.startsWith("plumbing.") || id.startsWith("garden.irrigation.")) &&
      has("running", "wont-stop")
  val cool = has("cool", "cold", "freez") || words.contains("ice")

  // Order settles overlaps: "overheat-noise" gives Heat, not Sound; "leak-freeze" gives Water, not
  // Cool; "painting.wall.crack" gives Structure, not Finish.
  return when {
    heat -> GlyphTone.Heat
    sound -> GlyphTone.Sound
    power -> GlyphTone.Power
    connect -> GlyphTone.Connectivity
    leak -> GlyphTone.Water
    running -> GlyphTone.Water
    cool -> GlyphTone.Cool
    // cracking / breakage
    has("crack", "broken-glass") -> GlyphTone.Structure
    // painted surface ids
    id.startsWith("painting.") -> GlyphTone.Finish
    else -> glyphToneForBadge(badge)
  }
}
