package om.tikram.app.design

/** Passes the window-focus flag through unchanged. */
private class AutoFocusIdentity : suspend (Boolean) -> Boolean {
    /**
     * Returns its argument as is. Usable wherever a suspending Boolean mapper is expected.
     */
    override suspend fun invoke(windowFocused: Boolean): Boolean = windowFocused
}
