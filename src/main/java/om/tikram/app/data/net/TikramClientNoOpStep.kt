package om.tikram.app.data.net

/** Suspending step that does nothing. */
private class TikramClientNoOpStep {
    /**
     * Returns Unit for any key and generation, without suspending or touching either argument.
     */
    suspend operator fun invoke(key: String, generation: Long) = Unit
}
