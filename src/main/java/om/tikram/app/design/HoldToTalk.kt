package om.tikram.app.design

/**
 * Callbacks of a hold-to-talk control. [move] reports how far the finger has
 * travelled toward the start and upward, in dp.
 */
interface HoldToTalk {
    fun click()
    fun down()
    /**
     * Both distances are in dp, not pixels.
     */
    fun move(towardStartDp: Float, upDp: Float)
    fun up()
}
