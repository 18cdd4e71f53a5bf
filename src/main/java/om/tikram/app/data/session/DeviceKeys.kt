package om.tikram.app.data.session

import java.io.IOException
import om.tikram.app.data.model.DeviceRegistrationIn
import om.tikram.app.data.model.PinResetCompletionIn

/**
 * Platform seam for per-device signing keys used for device registration, PIN-reset completion
 * and rekeying.
 */
interface DeviceKeys {
    /** Opens the install epoch for this install's device key; does nothing by default. */
    fun openInstallEpoch() {}

    /** Registration body for this device's existing key. */
    fun registration(userId: String, deviceId: String, app: String, appVersion: String?): DeviceRegistrationIn

    /** Registration bound to a login challenge; by default the challenge is ignored. */
    fun registrationWithChallenge(
        userId: String,
        deviceId: String,
        app: String,
        appVersion: String?,
        challengeB64: String,
    ): DeviceRegistrationIn = registration(userId, deviceId, app, appVersion)

    /** PIN-reset completion proof; unsupported unless the platform provides device keys. */
    fun pinResetCompletion(
        challengeB64: String,
        resetId: String,
        userId: String,
        deviceId: String,
        app: String,
    ): PinResetCompletionIn =
        throw UnsupportedOperationException("no device keys on this platform")

    /** Returns the rekey signature for [deviceId] at the given install [epoch]. */
    @Throws(IOException::class)
    fun rekeySignature(deviceId: String, epoch: Int): String

    /** Discards this device's local key. */
    fun discard()
}
