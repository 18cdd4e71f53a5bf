/*
 * Bundles five read-only values, set once at construction, for one glyph part.
 */
package om.tikram.app.design

class GlyphPart(val d: String, val strokeWidth: Float, val scale: Float, val tx: Float, val ty: Float)
