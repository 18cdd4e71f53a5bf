package om.tikram.app.data.live

import kotlinx.coroutines.CoroutineScope

internal class SetPinHash(
    private val backend: LiveTikramBackend,
    private val pin: String,
    private val salt: ByteArray,
) : suspend CoroutineScope.() -> ByteArray {
    /**
     * Always passes 100000 as the third argument, whatever the pin or salt.
     */
    override suspend fun invoke(scope: CoroutineScope): ByteArray = backend.pinHash(pin, salt, 100000)
}
