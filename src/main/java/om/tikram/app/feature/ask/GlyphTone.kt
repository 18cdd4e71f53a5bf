/*
 * Tones returned by glyphToneForBadge and glyphToneForProblem; the seven Leak tones come only from
 * exact plumbing.leak ids.
 */
package om.tikram.app.feature.ask

// Tone palette.
enum class GlyphTone {
  Water,
  Heat,
  Sound,
  Power,
  Cool,
  Pest,
  Dirt,
  Action,
  Change,
  Alert,
  Neutral,
  Structure,
  Finish,
  Connectivity,
  Time,
  LeakPipe,
  LeakStain,
  LeakBill,
  LeakBurst,
  LeakMeter,
  LeakFloor,
  LeakYard,
}
