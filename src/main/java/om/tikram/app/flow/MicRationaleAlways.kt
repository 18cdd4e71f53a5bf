package om.tikram.app.flow

// Always show the explicit microphone rationale.
internal object MicRationaleAlways : () -> Boolean {
    /**
     * Returns true on every call and holds no state.
     */
    override fun invoke(): Boolean = true
}
