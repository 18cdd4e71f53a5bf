/*
 * Turns the compact wire forms of P-256 keys and signatures into the java.security objects the
 * platform uses. A 33-byte compressed point is expanded by solving the curve equation for y and
 * checked against the shared ECParameterSpec. A 64-byte r||s signature is range-checked and
 * rebuilt as DER before SHA256withECDSA verifies it. Keys given as text pass through hexBytes
 * first.
 */
package om.tikram.app.data.msg

import om.tikram.app.data.session.DeviceSigning
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.EllipticCurve

/**
 * NIST P-256 helpers: compressed point decoding, raw r||s ECDSA verification
 * and hex decoding.
 */
object P256 {
    private val fieldPrime = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    private val curveA = BigInteger("ffffffff00000001000000000000000000000000fffffffffffffffffffffffc", 16)
    private val curveB = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    private val GX = BigInteger("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16)
    private val GY = BigInteger("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16)
    val N = BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)

    /**
     * Every key built by publicKey uses this one spec; the final 1 is the cofactor.
     */
    val params = ECParameterSpec(
        EllipticCurve(ECFieldFp(fieldPrime), curveA, curveB),
        ECPoint(GX, GY),
        N,
        1,
    )

    /** Rebuilds a P-256 public key from a 33-byte SEC1 compressed point. */
    fun publicKey(compressed: ByteArray): ECPublicKey {
        require(compressed.size == 33 && (compressed[0] == 2.toByte() || compressed[0] == 3.toByte())) {
            "not a compressed P-256 point"
        }
        // Read as unsigned, so a leading byte at or above 0x80 is not taken as negative.
        val x = BigInteger(1, compressed.copyOfRange(1, 33))
        require(x < fieldPrime) { "x is not a field element" }
        // y^2 = x^3 + ax + b (mod p); since p = 3 (mod 4), y = rhs^((p+1)/4).
        val rhs = x.modPow(BigInteger.valueOf(3), fieldPrime)
            .add(curveA.multiply(x))
            .add(curveB)
            .mod(fieldPrime)
        var y = rhs.modPow(fieldPrime.add(BigInteger.ONE).shiftRight(2), fieldPrime)
        // If rhs has no square root mod p, the computed y does not square back to rhs, so x values
        // off the curve are rejected here.
        require(y.multiply(y).mod(fieldPrime) == rhs) { "x is not on the curve" }
        // The prefix byte (2 even, 3 odd) selects which of the two roots is y.
        if (y.testBit(0) != (compressed[0] == 3.toByte())) y = fieldPrime.subtract(y)
        // Here y has the parity the prefix asks for: with prefix 3 and an even root, p - y is odd
        // because p is odd.
        return KeyFactory.getInstance("EC")
            .generatePublic(ECPublicKeySpec(ECPoint(x, y), params)) as ECPublicKey
    }

    fun publicKeyHex(hex: String): ECPublicKey = publicKey(hexBytes(hex))

    fun compressed(key: ECPublicKey): ByteArray =
        DeviceSigning.compressed(key.w.affineX, key.w.affineY)

    /** Verifies a RAW r||s ECDSA signature over [data] (SHA-256). */
    fun verifyRaw(key: ECPublicKey, data: ByteArray, rawSig: ByteArray): Boolean {
        // Wrong lengths, and r or s outside 1..N-1, return false before any provider is asked.
        if (rawSig.size != 64) return false
        val r = BigInteger(1, rawSig.copyOfRange(0, 32))
        val s = BigInteger(1, rawSig.copyOfRange(32, 64))
        if (r.signum() == 0 || s.signum() == 0 || r >= N || s >= N) return false
        // Any provider exception, such as an unusable key, counts as a failed check rather than
        // propagating.
        return try {
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            verifier.update(data)
            verifier.verify(rawToDer(r, s))
        } catch (e: Exception) {
            false
        }
    }

    /** Converts a 64-byte r||s signature to the DER form java.security wants. */
    fun rawToDer(rawSig: ByteArray): ByteArray {
        // Unlike verifyRaw, a wrong length here throws IllegalArgumentException.
        require(rawSig.size == 64) { "raw signature is 64 bytes" }
        return rawToDer(
            BigInteger(1, rawSig.copyOfRange(0, 32)),
            BigInteger(1, rawSig.copyOfRange(32, 64)),
        )
    }

    private fun rawToDer(r: BigInteger, s: BigInteger): ByteArray {
        // toByteArray gives minimal two's-complement bytes, so a value with its top bit set gains
        // a leading zero and reaches 33 bytes, which DER INTEGER requires.
        val rb = r.toByteArray()
        val sb = s.toByteArray()
        val seq = ByteArrayOutputStream()
        seq.write(0x02); seq.write(rb.size); seq.write(rb)
        seq.write(0x02); seq.write(sb.size); seq.write(sb)
        val content = seq.toByteArray()
        // Example: r and s of 33 bytes each give content 2+33+2+33 = 70, so the output starts 0x30
        // 0x46; a one-byte length always fits.
        return byteArrayOf(0x30, content.size.toByte()) + content
    }

    fun hexBytes(hex: String): ByteArray {
        val clean = hex.trim()
        // Only outer whitespace is trimmed; "0a1b" gives 0x0a, 0x1b, and a non-hex pair makes
        // toInt throw.
        require(clean.length % 2 == 0) { "odd hex length" }
        return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
