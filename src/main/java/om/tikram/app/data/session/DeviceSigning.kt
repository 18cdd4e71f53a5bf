package om.tikram.app.data.session

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger

/**
 * Byte layouts signed with the device key, plus the helpers that turn
 * keys and signatures into their wire forms.
 *
 * Each layout starts with an ASCII domain string and a zero byte, so a
 * signature made for one layout can't verify as another. UUIDs are
 * packed to their 16 raw bytes; no framing beyond the fields written.
 */

object DeviceSigning {
    const val COMPRESSED_KEY_BYTES = 33
    const val RAW_SIGNATURE_BYTES = 64

    /**
     * 8-4-4-4-12 hex UUID → 16 raw bytes. Rejects anything else
     * (urn:uuid: prefix, braces, bare hex) rather than silently
     * normalising it onto different signed bytes.
     */
    fun uuidBytes(uuid: String): ByteArray {
        require(UUID_PATTERN.matches(uuid)) { "not a uuid: '$uuid'" }
        val hex = uuid.replace("-", "")
        // Each pair of hex digits becomes one byte, e.g. "0a" → 10.
        return ByteArray(16) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }

    /**
     * The pre-challenge registration layout.
     */
    fun registrationBytesV0(
        userId: String,
        deviceId: String,
        app: String,
        signingPubkey: ByteArray,
        agreementPubkey: ByteArray,
        keystoreHw: Boolean,
    ): ByteArray {
        val appBytes = app.toByteArray(Charsets.US_ASCII)
        require(appBytes.size <= 255) { "app too long" }
        require(signingPubkey.size == COMPRESSED_KEY_BYTES && agreementPubkey.size == COMPRESSED_KEY_BYTES) {
            "keys must be 33-byte compressed points"
        }
        val out = ByteArrayOutputStream()
        out.write("tikram-register-v0".toByteArray(Charsets.US_ASCII))
        out.write(0)
        out.write(uuidBytes(userId))
        out.write(uuidBytes(deviceId))
        // A single length byte, which is why app is capped at 255 bytes.
        out.write(appBytes.size)
        out.write(appBytes)
        out.write(signingPubkey)
        out.write(agreementPubkey)
        // The flag is signed as exactly one byte, 1 or 0.
        out.write(if (keystoreHw) 1 else 0)
        return out.toByteArray()
    }

    /**
     * The enrolment-challenge layout: the only difference from
     * [registrationBytesV0] is the domain suffix and a 32-byte challenge
     * in front of the fields.
     */
    fun registrationBytesV1(
        challenge: ByteArray,
        userId: String,
        deviceId: String,
        app: String,
        signingPubkey: ByteArray,
        agreementPubkey: ByteArray,
        keystoreHw: Boolean,
    ): ByteArray {
        require(challenge.size == 32) { "challenge must be 32 bytes" }
        val v0 = registrationBytesV0(userId, deviceId, app, signingPubkey, agreementPubkey, keystoreHw)
        // Strips the v0 domain and its zero byte ("tikram-register-v0" is 18 bytes, so base = 19),
        // leaving only the fields. This must track the literal written in registrationBytesV0.
        val base = "tikram-register-v0".toByteArray(Charsets.US_ASCII).size + 1
        val out = ByteArrayOutputStream()
        out.write("tikram-register-v1".toByteArray(Charsets.US_ASCII))
        out.write(0)
        out.write(challenge)
        // Result: v1 domain, zero, challenge, then the v0 fields byte for byte.
        out.write(v0.copyOfRange(base, v0.size))
        return out.toByteArray()
    }

    /** The one-byte-epoch re-key layout — no timestamp, no nonce. */
    @Throws(IOException::class)
    fun rekeyBytesV0(deviceId: String, epoch: Int): ByteArray {
        // write(Int) keeps only the low 8 bits, so larger epochs would otherwise wrap silently.
        require(epoch in 0..255) { "epoch is one byte" }
        val out = ByteArrayOutputStream()
        out.write("tikram-rekey-v0".toByteArray(Charsets.US_ASCII))
        out.write(0)
        out.write(uuidBytes(deviceId))
        out.write(epoch)
        return out.toByteArray()
    }

    /**
     * The PIN-reset layout: the registration fields under a
     * `tikram-pin-reset-v1` domain, preceded by a 32-byte challenge and
     * the reset id.
     */
    fun pinResetBytesV1(
        challenge: ByteArray,
        resetId: String,
        userId: String,
        deviceId: String,
        app: String,
        signingPubkey: ByteArray,
        agreementPubkey: ByteArray,
        keystoreHw: Boolean,
    ): ByteArray {
        require(challenge.size == 32) { "challenge must be 32 bytes" }
        val appBytes = app.toByteArray(Charsets.US_ASCII)
        require(appBytes.size <= 255) { "app too long" }
        require(signingPubkey.size == COMPRESSED_KEY_BYTES && agreementPubkey.size == COMPRESSED_KEY_BYTES) {
            "keys must be 33-byte compressed points"
        }
        val out = ByteArrayOutputStream()
        out.write("tikram-pin-reset-v1".toByteArray(Charsets.US_ASCII))
        out.write(0)
        out.write(challenge)
        out.write(uuidBytes(resetId))
        out.write(uuidBytes(userId))
        out.write(uuidBytes(deviceId))
        out.write(appBytes.size)
        out.write(appBytes)
        out.write(signingPubkey)
        out.write(agreementPubkey)
        out.write(if (keystoreHw) 1 else 0)
        return out.toByteArray()
    }

    /** X9.62 compressed point: parity prefix byte + big-endian X
     * padded to 32 bytes. */
    fun compressed(x: BigInteger, y: BigInteger): ByteArray =
        byteArrayOf(if (y.testBit(0)) 0x03 else 0x02) + fixed32(x)

    /**
     * DER ECDSA signature (SEQUENCE { INTEGER r, INTEGER s }) → the
     * raw 64-byte r||s form.
     */
    fun derToRaw(der: ByteArray): ByteArray {
        // Shared cursor: the local readers advance it, so they must be called in wire order.
        var pos = 0
        fun byteAt(): Int {
            if (pos >= der.size) throw IllegalArgumentException("truncated DER signature")
            return der[pos++].toInt() and 0xff
        }
        fun length(): Int {
            val first = byteAt()
            if (first < 0x80) return first
            val count = first and 0x7f
            // Indefinite form (count 0) and lengths over two bytes are rejected.
            require(count in 1..2) { "bad DER length" }
            var len = 0
            repeat(count) { len = (len shl 8) or byteAt() }
            return len
        }
        fun integer(): BigInteger {
            require(byteAt() == 0x02) { "not a DER INTEGER" }
            val len = length()
            // A 256-bit value with its top bit set is encoded as 33 bytes with a 0x00 sign prefix;
            // reading it as unsigned drops that prefix.
            require(len in 1..33 && pos + len <= der.size) { "bad DER INTEGER length" }
            return BigInteger(1, der.copyOfRange(pos, pos + len)).also { pos += len }
        }
        require(byteAt() == 0x30) { "not a DER SEQUENCE" }
        // The SEQUENCE length is only consumed to reach the first INTEGER.
        length()
        val r = integer()
        val s = integer()
        return fixed32(r) + fixed32(s)
    }

    fun fixed32(value: BigInteger): ByteArray {
        require(value.signum() >= 0 && value.bitLength() <= 256) { "value does not fit in 32 bytes" }
        // toByteArray adds a leading sign byte when bit 255 is set, giving 33 bytes for a 256-bit
        // value; that extra zero is dropped here.
        val raw = value.toByteArray().let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else it }
        // Left-pads with zeros, so a 31-byte value becomes 32 bytes with a leading 0x00.
        return ByteArray(32 - raw.size) + raw
    }

    private val UUID_PATTERN =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
}
