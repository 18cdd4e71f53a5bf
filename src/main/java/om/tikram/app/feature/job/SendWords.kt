package om.tikram.app.feature.job

/**
 * The send itself, handed to the send guard as the work it wraps.
 */
internal suspend fun sendWords(sendText: suspend (String) -> Unit, words: String) {
    // Failures from sendText reach the guard unchanged.
    sendText(words)
}
