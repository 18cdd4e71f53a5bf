package om.tikram.app.data.net

private class TikramClientGetQuery(
    private val client: TikramClient,
    private val path: String,
    private val query: Map<String, Any?>,
    private val conditional: Boolean,
    private val generation: Long?,
) {
    /**
     * Always a bodiless GET; query, conditional and generation are passed through as given.
     */
    suspend operator fun invoke(): CmfResponse =
        client.send("GET", path, query, body = null, bodyBytes = null, conditional = conditional, generation = generation)
}
