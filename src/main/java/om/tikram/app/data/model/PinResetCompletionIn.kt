package om.tikram.app.data.model

import om.tikram.app.data.cmf.cmfObject

/**
 * The completion bundle: the new device's public keys plus a signature
 * over the challenge.
 */
data class PinResetCompletionIn(
    val signingPubkey: String,
    val agreementPubkey: String,
    val keystoreHw: Boolean,
    val challenge: String,
    val sig: String,
) {
    fun toCmf() = cmfObject {
        put("signing_pubkey", signingPubkey)
        put("agreement_pubkey", agreementPubkey)
        put("keystore_hw", keystoreHw)
        put("challenge", challenge)
        // The signature travels beside the challenge it covers, so both must come from the same
        // signing step.
        put("sig", sig)
    }
}
