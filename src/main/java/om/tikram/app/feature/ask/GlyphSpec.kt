/*
 * Pairs a badge string, as read by glyphToneForBadge, with an integer sigil.
 */
package om.tikram.app.feature.ask

data class GlyphSpec(val badge: String, val sigil: Int)
