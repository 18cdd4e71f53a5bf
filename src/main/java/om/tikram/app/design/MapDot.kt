package om.tikram.app.design

/** A dot on the map at ([x], [y]); [invited] marks it as invited. */
data class MapDot(val x: Float, val y: Float, val invited: Boolean)
