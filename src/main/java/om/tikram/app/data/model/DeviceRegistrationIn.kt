package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * Device registration request body.
 * The signature (`sig`) is the last field.
 */
data class DeviceRegistrationIn(
    val deviceId: String,
    val app: String,
    val signingPubkey: String,
    val agreementPubkey: String,
    val keystoreHw: Boolean,
    val sig: String,
    val model: String? = null,
    val os: String? = null,
    val appVersion: String? = null,
    val challenge: String? = null,
    val osApi: Int? = null,
    val emulatorHeuristic: Boolean = false,
    val attestationCerts: List<String>? = null,
    /** Tester code; null when not required. */
    val testerCode: String? = null,
) {
    /**
     * Keys are written in this order, with "sig" kept last as the class comment requires. Insert
     * new fields above it.
     */
    fun toCmf(): CmfObject = cmfObject {
        put("device_id", deviceId)
        put("app", app)
        put("signing_pubkey", signingPubkey)
        put("agreement_pubkey", agreementPubkey)
        put("keystore_hw", keystoreHw)
        put("model", model)
        put("os", os)
        put("app_version", appVersion)
        // No push provider is used, so a no-op channel is sent.
        obj("push") { put("provider", "none") }
        put("challenge", challenge)
        put("os_api", osApi)
        // Only a true flag is sent. False is left out rather than written as false.
        if (emulatorHeuristic) put("emulator_heuristic", true)
        // A null or empty list leaves the key out, so an empty array is never sent.
        if (!attestationCerts.isNullOrEmpty()) putStrings("attestation_certs", attestationCerts)
        put("tester_code", testerCode)
        // Must remain the final entry.
        put("sig", sig)
    }
}
