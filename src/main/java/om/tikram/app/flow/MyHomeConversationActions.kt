package om.tikram.app.flow

/**
 * The three ways onto the profile conversation: photo, typing and voice.
 */
data class MyHomeConversationActions(
    val onPhoto: () -> Unit,
    val onType: () -> Unit,
    val onMic: () -> Unit,
)
