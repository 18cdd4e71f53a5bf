package om.tikram.app.data.live

/**
 * Each invocation asks the backend service for a device challenge.
 */
internal class RequestDeviceReplacementChallenge(private val backend: LiveTikramBackend) : suspend () -> String {
    override suspend fun invoke(): String = backend.service.deviceChallenge()
}
