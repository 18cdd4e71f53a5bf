package om.tikram.app.design

/** Whether content is placed inline for the last measured size; a change of
 *  size resets it to not inline. */
internal class CompactUrgentPlacement {
    /**
     * -1 never equals a real size, so the first resetForSize call always records it.
     */
    var measuredWidth = -1
    var measuredHeight = -1
    var inline = false

    fun resetForSize(width: Int, height: Int) {
        // For the same size, inline keeps whatever was set since.
        if (measuredWidth != width || measuredHeight != height) {
            measuredWidth = width
            measuredHeight = height
            inline = false
        }
    }
}
