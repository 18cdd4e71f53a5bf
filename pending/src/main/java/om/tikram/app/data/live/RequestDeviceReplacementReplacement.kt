package om.tikram.app.data.live

import om.tikram.app.data.model.DeviceRegistrationIn
import om.tikram.app.data.model.DeviceReplacement

internal class RequestDeviceReplacementReplacement(
    private val backend: LiveTikramBackend,
    private val body: DeviceRegistrationIn,
) : suspend () -> DeviceReplacement {
    /**
     * Each invocation sends the same registration body given at construction.
     */
    override suspend fun invoke(): DeviceReplacement = backend.service.registerDeviceReplacement(body)
}
