@file:JvmName("VoiceRulesKt")

package om.tikram.app.voice

/** m:ss — one format, so the pill and the clip tile can never disagree. */
fun clockOf(ms: Long): String {
  // Truncates to whole seconds and never caps minutes: 65,999 ms shows "1:05", negatives "0:00".
  val s = ms.coerceAtLeast(0) / 1000
  return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}
