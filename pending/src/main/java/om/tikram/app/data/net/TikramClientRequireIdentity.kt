package om.tikram.app.data.net

private class TikramClientRequireIdentity(
    private val client: TikramClient,
    private val owner: String,
    private val generation: Long,
) {
    /**
     * Currency is checked before identity, so a stale request reports that first.
     */
    suspend operator fun invoke() {
        client.requireRequestCurrent()
        if (!client.authIdentityIsCurrent(owner, generation)) {
            throw AuthIdentityChangedException()
        }
    }
}
