/*
 * Keeps this device's P-256 signing and agreement key pairs in the Android keystore and uses them
 * to build signed registration, PIN-reset and rekey payloads. Every public entry point takes
 * keyLock, so key creation, deletion and the revoked flag always change together. keyPair creates
 * keys on first use under fixed aliases and reuses them afterwards. discard sets revoked and
 * deletes the keys, after which signing calls throw until a registration, openInstallEpoch or
 * pinResetCompletion clears the flag and new keys are minted. Signatures are SHA-256 ECDSA
 * converted from DER to raw form, and public keys go out compressed and Base64-encoded.
 */
package om.tikram.app.data.session

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import om.tikram.app.data.model.DeviceRegistrationIn
import om.tikram.app.data.model.PinResetCompletionIn
import om.tikram.app.data.msg.MsgSigner

/** Android implementation backed by AndroidKeyStore prime256v1 keys. */
class AndroidDeviceKeys : DeviceKeys, MsgSigner {
    /**
     * Guards the revoked flag and every keystore alias change, so a sign call cannot recreate keys
     * while discard is deleting them.
     */
    private val keyLock = Any()
    /**
     * Set by discard; while true, keyPair throws, so no stored key can be used until something
     * clears it.
     */
    private var revoked = false

    override fun registration(
        userId: String,
        deviceId: String,
        app: String,
        appVersion: String?,
    ): DeviceRegistrationIn = synchronized(keyLock) {
        // A registration after discard starts over with fresh keys instead of failing; this must
        // run before keyPair, which throws while revoked.
        reopenIfRevoked()
        val signing = keyPair(SIGNING_ALIAS)
        val agreement = keyPair(AGREEMENT_ALIAS)
        val spk = compressed(signing)
        val apk = compressed(agreement)
        // The hardware flag comes from the signing key alone and is part of the signed bytes, so
        // the reported keystoreHw is covered by the signature.
        val inside = insideSecureHardware(signing)
        val signedBytes = DeviceSigning.registrationBytesV0(
            userId, deviceId, app, spk, apk, inside
        )
        DeviceRegistrationIn(
            deviceId = deviceId,
            app = app,
            signingPubkey = spk.b64(),
            agreementPubkey = apk.b64(),
            keystoreHw = inside,
            sig = sign(signing, signedBytes).b64(),
            model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            os = "Android ${Build.VERSION.RELEASE}",
            appVersion = appVersion,
            osApi = Build.VERSION.SDK_INT,
            emulatorHeuristic = looksLikeEmulator(),
        )
    }

    override fun registrationWithChallenge(
        userId: String,
        deviceId: String,
        app: String,
        appVersion: String?,
        challengeB64: String,
    ): DeviceRegistrationIn = synchronized(keyLock) {
        reopenIfRevoked()
        val signing = keyPair(SIGNING_ALIAS)
        val agreement = keyPair(AGREEMENT_ALIAS)
        val spk = compressed(signing)
        val apk = compressed(agreement)
        val inside = insideSecureHardware(signing)
        // Decoding happens before any signing, so a challenge that is not 32 bytes aborts with
        // IllegalArgumentException and nothing is signed.
        val challengeBytes = decodeChallenge(challengeB64)
        val signedBytes = DeviceSigning.registrationBytesV1(
            challengeBytes, userId, deviceId, app, spk, apk, inside
        )
        DeviceRegistrationIn(
            deviceId = deviceId,
            app = app,
            signingPubkey = spk.b64(),
            agreementPubkey = apk.b64(),
            keystoreHw = inside,
            sig = sign(signing, signedBytes).b64(),
            model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            os = "Android ${Build.VERSION.RELEASE}",
            appVersion = appVersion,
            challenge = challengeB64,
            osApi = Build.VERSION.SDK_INT,
            emulatorHeuristic = looksLikeEmulator(),
            attestationCerts = attestationChain(challengeBytes),
        )
    }

    override fun pinResetCompletion(
        challengeB64: String,
        resetId: String,
        userId: String,
        deviceId: String,
        app: String,
    ): PinResetCompletionIn = synchronized(keyLock) {
        // Decoded before deleteAliases, so a malformed challenge fails while the old keys are
        // still intact.
        val challengeBytes = decodeChallenge(challengeB64)
        // Wipe the old keys under the same lock before minting replacements.
        deleteAliases()
        // Cleared before keyPair, which would otherwise throw and leave the device with no keys at
        // all.
        revoked = false
        val signing = keyPair(SIGNING_ALIAS)
        val agreement = keyPair(AGREEMENT_ALIAS)
        val spk = compressed(signing)
        val apk = compressed(agreement)
        val inside = insideSecureHardware(signing)
        val signedBytes = DeviceSigning.pinResetBytesV1(
            challengeBytes, resetId, userId, deviceId, app, spk, apk, inside
        )
        PinResetCompletionIn(
            signingPubkey = spk.b64(),
            agreementPubkey = apk.b64(),
            keystoreHw = inside,
            challenge = challengeBytes.b64(),
            sig = sign(signing, signedBytes).b64(),
        )
    }

    @Throws(IOException::class)
    override fun rekeySignature(deviceId: String, epoch: Int): String = synchronized(keyLock) {
        // Unlike registration, rekeying never reopens a revoked object; revocation stays an error
        // here and in sign and spk.
        if (revoked) throw IllegalStateException("device key revoked")
        sign(
            keyPair(SIGNING_ALIAS),
            DeviceSigning.rekeyBytesV0(deviceId, epoch),
        ).b64()
    }

    override fun discard() {
        synchronized(keyLock) {
            // The flag is set before deletion so that, even if deleteAliases throws, later calls
            // still refuse to use keys.
            revoked = true
            deleteAliases()
        }
    }

    override fun openInstallEpoch() {
        synchronized(keyLock) {
            // Only a revoked object is reset; otherwise the existing keys are kept as they are.
            if (revoked) {
                deleteAliases()
                revoked = false
            }
        }
    }

    override val spk: ByteArray
        get() {
            synchronized(keyLock) {
                if (revoked) throw IllegalStateException("device key revoked")
                return compressed(keyPair(SIGNING_ALIAS))
            }
        }

    override fun sign(data: ByteArray): ByteArray = synchronized(keyLock) {
        if (revoked) throw IllegalStateException("device key revoked")
        sign(keyPair(SIGNING_ALIAS), data)
    }

    private fun reopenIfRevoked() {
        if (!revoked) return
        deleteAliases()
        revoked = false
    }

    private fun deleteAliases() {
        val ks = KeyStore.getInstance(KEYSTORE)
        ks.load(null)
        // Also removes the attestation alias, so no key from the old epoch survives.
        listOf(SIGNING_ALIAS, AGREEMENT_ALIAS, ATTEST_ALIAS).forEach { alias ->
            if (ks.containsAlias(alias)) ks.deleteEntry(alias)
        }
    }

    /**
     * Reported as a hint only; it is a plain substring test on lowercased build strings, so
     * hardware "ranchu" or a product containing "sdk" both give true.
     */
    private fun looksLikeEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT.lowercase()
        val hardware = Build.HARDWARE.lowercase()
        val product = Build.PRODUCT.lowercase()
        return fingerprint.contains("generic") ||
            fingerprint.contains("emulator") ||
            hardware.contains("ranchu") ||
            hardware.contains("goldfish") ||
            hardware.contains("qemu") ||
            product.contains("sdk") ||
            product.contains("emulator")
    }

    private fun decodeChallenge(challenge: String): ByteArray {
        val bytes = try {
            // Tries the URL-safe unpadded form first; if that throws, the standard alphabet is
            // tried, and a failure there propagates to the caller.
            Base64.decode(challenge, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } catch (_: IllegalArgumentException) {
            Base64.decode(challenge, Base64.DEFAULT)
        }
        // Exactly 32 bytes, for example 43 URL-safe characters without padding.
        require(bytes.size == 32) { "challenge must be 32 bytes" }
        return bytes
    }

    private fun attestationChain(challenge: ByteArray): List<String>? {
        return try {
            val ks = KeyStore.getInstance(KEYSTORE)
            ks.load(null)
            // The attestation key is regenerated on every call so that its certificate chain
            // embeds this particular challenge.
            if (ks.containsAlias(ATTEST_ALIAS)) ks.deleteEntry(ATTEST_ALIAS)
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
            generator.initialize(
                KeyGenParameterSpec.Builder(
                    ATTEST_ALIAS,
                    KeyProperties.PURPOSE_SIGN,
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge)
                    .build()
            )
            generator.generateKeyPair()
            // Each certificate is sent DER-encoded in Base64; a missing or empty chain, or any
            // exception such as missing attestation support, yields null.
            ks.getCertificateChain(ATTEST_ALIAS)
                ?.takeIf { it.isNotEmpty() }
                ?.map { it.encoded.b64() }
        } catch (_: Exception) {
            null
        }
    }

    private fun sign(pair: KeyPair, message: ByteArray): ByteArray {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(pair.private)
        signature.update(message)
        // The JCA returns a DER-encoded signature; derToRaw converts it before it is
        // Base64-encoded for the payloads.
        return DeviceSigning.derToRaw(signature.sign())
    }

    private fun compressed(pair: KeyPair): ByteArray {
        val key = pair.public as ECPublicKey
        // Only the affine coordinates of the public point are passed on, for DeviceSigning to put
        // in compressed form.
        return DeviceSigning.compressed(key.w.affineX, key.w.affineY)
    }

    private fun keyPair(alias: String): KeyPair {
        // Checked here as well, so every path that reaches a key honours revocation, even private
        // helpers.
        if (revoked) throw IllegalStateException("device key revoked")
        val ks = KeyStore.getInstance(KEYSTORE)
        ks.load(null)
        (ks.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.let {
            return KeyPair(it.certificate.publicKey, it.privateKey)
        }

        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        // The purposes are sign and verify only, with SHA-256 as the single allowed digest,
        // matching the SHA256withECDSA call in sign.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        generator.initialize(spec)
        return generator.generateKeyPair()
    }

    /**
     * Asks the keystore's KeyFactory for KeyInfo; any failure is reported as false rather than
     * thrown.
     */
    private fun insideSecureHardware(pair: KeyPair): Boolean = try {
        val factory = KeyFactory.getInstance(pair.private.algorithm, KEYSTORE)
        factory.getKeySpec(pair.private, KeyInfo::class.java).isInsideSecureHardware
    } catch (_: Exception) {
        false
    }

    /**
     * Standard alphabet with padding and no line breaks, used for keys, signatures and
     * certificates alike.
     */
    private fun ByteArray.b64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

    companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        // These aliases name persistent keystore entries, so renaming one orphans existing keys
        // and makes keyPair generate new ones.
        const val SIGNING_ALIAS = "tikram.device.signing"
        const val AGREEMENT_ALIAS = "tikram.device.agreement"
        const val ATTEST_ALIAS = "tikram.device.attest"
    }
}
