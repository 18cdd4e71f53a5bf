package om.tikram.app.feature.ask

internal data class GlyphSpec(val badge: String, val sigil: Int)
