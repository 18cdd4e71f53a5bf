package om.tikram.app.data.live

import kotlinx.coroutines.CoroutineScope
import om.tikram.app.data.model.DeviceRegistrationIn
import om.tikram.app.data.session.DeviceKeys

internal class RequestDeviceReplacementBody(
    private val challenge: String?,
    private val keys: DeviceKeys,
    private val userId: String,
    private val registeredDeviceId: String,
    private val app: String,
    private val backend: LiveTikramBackend,
) : suspend CoroutineScope.() -> DeviceRegistrationIn {
    /**
     * A null challenge yields a plain registration; otherwise the challenge is passed along too.
     * Both branches use the backend's current app version.
     */
    override suspend fun invoke(scope: CoroutineScope): DeviceRegistrationIn =
        if (challenge == null) {
            keys.registration(userId, registeredDeviceId, app, backend.appVersion)
        } else {
            keys.registrationWithChallenge(
                userId,
                registeredDeviceId,
                app,
                backend.appVersion,
                challenge,
            )
        }
}
