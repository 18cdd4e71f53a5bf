package om.tikram.app.data.net

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.ClientMeta
import om.tikram.app.data.model.DeviceRegistrationIn
import om.tikram.app.data.model.DeviceReplacement
import om.tikram.app.data.model.DeviceStatus
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.OtpRequestIn
import om.tikram.app.data.model.OtpSent
import om.tikram.app.data.model.OtpVerifyIn
import om.tikram.app.data.model.Session
import om.tikram.app.data.model.StaffPhoneApproval
import om.tikram.app.feature.home.StaffPhoneReplacement

class TikramService(val client: TikramClient) {
    /**
     * The version bounds come from the response itself, not from its body, so they reach
     * ClientMeta alongside the mapped object.
     */
    suspend fun clientMeta(): ClientMeta = client.get("meta/client")
        .let { response ->
            ClientMeta.fromCmf(
                obj = response.obj(),
                minClient = response.minClient,
                latestClient = response.latestClient,
            )
        }

    // Wraps the mapped body; a "not modified" reply counts as unchanged.
    private fun <T> CmfResponse.fetched(map: (CmfObject) -> T): Fetched<T> =
        Fetched(map(obj()), !notModified)

    suspend fun sendOtp(body: OtpRequestIn): OtpSent =
        OtpSent.fromCmf(client.post("auth/otp", body.toCmf()).obj())

    suspend fun verifyOtp(body: OtpVerifyIn): Session =
        Session.fromCmf(client.post("auth/verify", body.toCmf()).obj())

    /**
     * The reply is discarded; only the call completing matters here.
     */
    suspend fun signOut() {
        client.post("auth/sign-out")
    }

    suspend fun registerDevice(body: DeviceRegistrationIn): DeviceStatus =
        DeviceStatus.fromCmf(client.post("devices", body.toCmf()).obj())

    /**
     * Takes the same body as registerDevice, but the reply is a replacement request rather than a
     * device status.
     */
    suspend fun registerDeviceReplacement(body: DeviceRegistrationIn): DeviceReplacement =
        DeviceReplacement.fromCmf(
            client.post("devices/replacements", body.toCmf()).obj(),
        )

    suspend fun deviceReplacement(id: String): DeviceReplacement =
        DeviceReplacement.fromCmf(client.get("devices/replacements/$id").obj())

    /**
     * Each entry under "items" maps on its own, so the list keeps the server's order.
     */
    suspend fun staffPhoneApprovals(): List<StaffPhoneApproval> =
        client.get("devices/replacement-approvals")
            .obj()
            .objects("items") { StaffPhoneApproval.fromCmf(it) }

    /**
     * The decision value comes from StaffPhoneReplacement, so this call sends the same encoding as
     * the feature that raised the request.
     */
    suspend fun decideDeviceReplacement(id: String, allow: Boolean): DeviceReplacement =
        DeviceReplacement.fromCmf(
            client.post(
                "devices/replacements/$id/decide",
                cmfObject { put("decision", StaffPhoneReplacement.decision(allow)) },
            ).obj(),
        )

    suspend fun deviceChallenge(): String =
        client.post("devices/challenge")
            .obj()
            .reqString("challenge")

    suspend fun me(): Me = Me.fromCmf(client.get("me").obj())
}
