/*
 * Models each entry of a conversation thread as a variant of one sealed type, so an exhaustive
 * `when` can handle every kind of entry.
 */
package om.tikram.app.feature.ask

sealed class UnderstandThreadItem {
    data class ConciergeText(val text: String, val senderKind: String? = null) : UnderstandThreadItem()
    data class Question(val value: QuestionUi) : UnderstandThreadItem()
    data class CustomerText(
        val text: String,
        val failedClientId: String? = null,
        val thinkingAfter: Boolean = false,
        val outcomeUnknown: Boolean = false,
    ) : UnderstandThreadItem()
    /**
     * Unlike the text entry, the voice entry holds only a message id, but it keeps the same
     * nullable id and the same two flags, which default to false.
     */
    data class CustomerVoice(
        val messageId: String,
        val failedClientId: String? = null,
        val thinkingAfter: Boolean = false,
        val outcomeUnknown: Boolean = false,
    ) : UnderstandThreadItem()
    data class CustomerMedia(val messageId: String) : UnderstandThreadItem()
}
