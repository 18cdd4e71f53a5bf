package om.tikram.app.design

/** A numbered photo pin at position x/y. */
data class PhotoPin(val n: Int, val x: Float, val y: Float)
