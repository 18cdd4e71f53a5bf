/*
 * Holds in one immutable value the describe screen's state: greeting, selected path, voice or
 * photo note, thinking status, composer text, offline and error flags, and server wait.
 */
package om.tikram.app.feature.ask

/**
 * Only hello and composerPlaceholder have no default, so a new state starts null, false, empty or
 * ServerWait.None elsewhere, and changes go through the generated copy.
 */
data class DescribeUiState(
    val hello: String,
    val selectedPath: String? = null,
    val selectedPathCategory: String? = null,
    val voice: VoiceNote? = null,
    val photo: PhotoNote? = null,
    val thinking: ThinkingUi? = null,
    val composerPlaceholder: String,
    val offline: Boolean = false,
    val typed: String? = null,
    val later: List<ChatLine> = emptyList(),
    val photoOpens: Boolean = false,
    val errorLine: String? = null,
    val draft: String? = null,
    val serverWait: ServerWait = ServerWait.None,
    val typedFailedClientId: String? = null,
    val describeEntry: DescribeEntryUi? = null,
)
