package om.tikram.app.data.live

import java.security.MessageDigest

import om.tikram.app.data.session.Hex

/** Hex-encoded SHA-256 digest of [bytes]. */
internal fun sha256Hex(bytes: ByteArray): String =
    Hex.encode(MessageDigest.getInstance("SHA-256").digest(bytes))
