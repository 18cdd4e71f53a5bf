package om.tikram.app.flow

/** Accepts taps only once timeoutMs has passed since the current stage was first shown. */
internal class StageTapGuard(
    private val timeoutMs: Long,
    private val now: () -> Long,
) {
    /**
     * A private sentinel, so even a first null stage counts as newly shown.
     */
    private var stage: Any? = NONE
    private var shownAt: Long = 0

    fun shown(stage: Any?) {
        // Re-showing the same stage keeps its first shown time.
        if (stage == this.stage) return
        this.stage = stage
        shownAt = now()
    }

    fun accepts(): Boolean = now() - shownAt >= timeoutMs

    private companion object {
        val NONE = Any()
    }
}
