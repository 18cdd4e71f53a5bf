package om.tikram.app.media

/** One square in pixel coordinates. */
data class PixelSquare(val x: Int, val y: Int, val size: Int)
