package om.tikram.app.data.net

private class TikramClientRequireCurrent(
    private val client: TikramClient,
) {
    /**
     * Only delegates; any exception from requireRequestCurrent reaches the caller unchanged.
     */
    suspend operator fun invoke() {
        client.requireRequestCurrent()
    }
}
