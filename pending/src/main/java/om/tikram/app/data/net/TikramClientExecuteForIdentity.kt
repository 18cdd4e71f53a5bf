package om.tikram.app.data.net

private class TikramClientExecuteForIdentity(
    private val client: TikramClient,
    private val path: String,
    private val owner: String,
    private val generation: Long,
) {
    /**
     * No query and no body, and never conditional. The owner and generation go to execute as one
     * pair, and unauthenticated requests are not allowed.
     */
    suspend operator fun invoke(): CmfResponse =
        client.execute(
            method = "GET",
            url = client.url(path, emptyMap()),
            path = path,
            body = null,
            bodyBytes = null,
            conditional = false,
            allowUnauthenticated = false,
            generation = owner to generation,
        )
}
