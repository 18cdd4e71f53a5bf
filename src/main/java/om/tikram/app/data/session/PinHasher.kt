package om.tikram.app.data.session

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * PBKDF2-HMAC-SHA256 computed directly over [Mac].
 */
object PinHasher {
    /** Work factor for newly created PIN hashes. */
    const val ITERATIONS = 100_000

    fun newSalt(): ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }

    fun hash(
        pin: String,
        salt: ByteArray,
        iterations: Int = ITERATIONS,
    ): ByteArray {
        if (pin.isEmpty()) throw IllegalArgumentException("empty PIN")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(pin.toByteArray(Charsets.UTF_8), "HmacSHA256"))

        // PBKDF2 with a 32-byte key is a single block (block index i = 1):
        // U1 = PRF(P, S || INT(i)), U_j = PRF(P, U_{j-1}), T = U1 xor U2 xor ... xor U_c
        mac.update(salt)
        mac.update(byteArrayOf(0, 0, 0, 1))
        var u = mac.doFinal()
        val output = u.copyOf()
        for (i in 1 until iterations) {
            u = mac.doFinal(u)
            for (j in output.indices) output[j] = (output[j].toInt() xor u[j].toInt()).toByte()
        }
        return output
    }

    fun matches(
        a: ByteArray,
        b: ByteArray,
    ): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }
}
