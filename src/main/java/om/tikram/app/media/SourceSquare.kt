package om.tikram.app.media

/**
 * Square region of a bitmap, given in that bitmap's pixel space by its
 * top-left corner ([left], [top]) and its side length ([size]).
 */
data class SourceSquare(val left: Float, val top: Float, val size: Float)
