/*
 * Turns a MsgHeader and body into signed, length-prefixed frames, and turns such frames back into
 * checked headers and bodies. To build, the header fields are written by tag, a HeaderEnd byte and
 * the encoded body follow, the domain separator plus those unsigned bytes go to a caller-supplied
 * signing function, and the Sig token is appended. frame then adds a two-byte little-endian
 * length, and join concatenates frames into one request. On receipt, split cuts the request into
 * messages, verify checks the trailing signature over domain plus unsigned bytes, and parse reads
 * header tags up to HeaderEnd, decodes the body and validates the fields. parse does not check the
 * signature, so parseVerified calls verify before it.
 */
package om.tikram.app.data.msg

import java.io.IOException
import java.security.interfaces.ECPublicKey
import om.tikram.app.data.cmf.CmfCodec
import om.tikram.app.data.cmf.CmfException
import om.tikram.app.data.cmf.CmfMalformedException
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfRegistry
import om.tikram.app.data.cmf.CmfValue
import om.tikram.app.data.cmf.TikramRegistry
import org.cymetix.cmf.MessageBuilder
import org.cymetix.cmf.MessageParser
import org.cymetix.cmf.ValueType

/**
 * Outer framing, envelope, signature verification and parsing.
 */
object MsgFrame {
    const val MEDIA_TYPE = "application/x-cmf"
    const val MAX_FRAME = 65535
    /**
     * MAX_MESSAGE is MAX_FRAME minus the two-byte length word, so any message that passes this
     * limit also fits in one frame.
     */
    const val MAX_MESSAGE = 65533
    const val MAX_FRAMES_PER_REQUEST = 32
    const val MAX_REQUEST_BYTES = 65536
    const val SIG_TOKEN_LEN = 66   // Sig field (tag 7) and type: 2 + 64

    private const val HEADER_END: Byte = 4

    // Tag and type byte of the Sig field followed by its length (64)
    private val SIG_PREFIX = byteArrayOf(59, 64)

    /**
     * The separator goes in front of the unsigned bytes before signing and verifying, so a
     * signature made for one direction fails under the other; the trailing NUL is part of the
     * signed bytes.
     */
    val DOMAIN_C2S = "tikram-msg-c2s-v1\u0000".toByteArray(Charsets.US_ASCII)
    val DOMAIN_S2C = "tikram-msg-s2c-v1\u0000".toByteArray(Charsets.US_ASCII)

    // ---- header ----

    fun encodeHeader(h: MsgHeader): ByteArray = MessageBuilder().apply {
        // Tags 1 to 16 match the ones header() reads back; a null optional field is left out
        // entirely rather than written as a placeholder.
        add(1, h.serviceId.toLong())
        add(2, h.messageId.toLong())
        h.requestId?.let { add(3, it) }
        add(4, h.seq)
        add(5, h.ack)
        add(6, h.deviceId)
        add(7, h.sentAt)
        h.token?.let { add(8, it) }
        h.household?.let { add(9, it) }
        h.merchant?.let { add(10, it) }
        h.status?.let { add(11, it.toLong()) }
        h.spk?.let { add(12, it) }
        h.wait?.let { add(13, it.toLong()) }
        h.head?.let { add(14, it) }
        h.expected?.let { add(15, it) }
        h.ifMatchVersion?.let { add(16, it) }
    }.getBytes()

    // ---- build (client or server) ----

    /** The unsigned message: header, HeaderEnd, body. The signature covers this
     *  preceded by the domain separator. */
    fun unsigned(h: MsgHeader, body: CmfValue?, registry: CmfRegistry = TikramRegistry): ByteArray =
        encodeHeader(h) + byteArrayOf(HEADER_END) + CmfCodec.encode(body ?: CmfObject.EMPTY, registry)

    /** Build a fully signed message with an arbitrary domain separator
     *  (ordinary messages use [DOMAIN_C2S]). */
    fun build(
        h: MsgHeader,
        body: CmfValue?,
        domain: ByteArray,
        sign: (ByteArray) -> ByteArray,
        registry: CmfRegistry = TikramRegistry,
    ): BuiltMessage {
        val u = unsigned(h, body, registry)
        // Only the signature input carries the domain; the message itself starts directly with the
        // header.
        val signed = domain + u
        val sig = sign(signed)
        require(sig.size == 64) { "a signature is raw r||s, 64 bytes" }
        // Layout is unsigned bytes, then the two SIG_PREFIX bytes, then the 64 signature bytes, so
        // parse and verify can find Sig by counting back SIG_TOKEN_LEN bytes from the end.
        val m = u + SIG_PREFIX + sig
        // Checking here turns an oversized message into an IOException before frame's require
        // would throw IllegalArgumentException; e.g. 65534 bytes fails here.
        if (m.size > MAX_MESSAGE) throw IOException("message of ${m.size} bytes is larger than one frame")
        return BuiltMessage(u, signed, sig, m, frame(m))
    }

    /** Build and sign an ordinary C2S message with the device identity key. */
    fun buildC2s(h: MsgHeader, body: CmfValue?, signer: MsgSigner): BuiltMessage =
        build(h, body, DOMAIN_C2S, signer::sign)

    // ---- framing ----

    fun frame(message: ByteArray): ByteArray {
        // The length counts its own two bytes and is written low byte first: a 300-byte message
        // gives len 302 = 0x012E, written as 0x2E then 0x01.
        val len = message.size + 2
        require(len <= MAX_FRAME) { "frame too large" }
        return byteArrayOf((len and 0xFF).toByte(), (len ushr 8).toByte()) + message
    }

    fun join(frames: List<ByteArray>): ByteArray {
        // Frames are copied as given, so each should already carry its length word from frame; the
        // 65536-byte cap applies to the whole request, not to each frame.
        require(frames.size in 1..MAX_FRAMES_PER_REQUEST) { "1..32 frames per request" }
        val total = frames.sumOf { it.size }
        require(total <= MAX_REQUEST_BYTES) { "request larger than 64 KiB" }
        val out = ByteArray(total)
        var at = 0
        for (f in frames) { f.copyInto(out, at); at += f.size }
        return out
    }

    /** Split a frame train into the individual messages (without their length
     *  words). Length 0-2 is a malformed frame. */
    fun split(body: ByteArray): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        var pos = 0
        while (pos < body.size) {
            if (body.size - pos < 2) throw CmfMalformedException("truncated frame length")
            // Reads the little-endian length word that frame writes, masking each byte to 0..255.
            val len = (body[pos].toInt() and 0xFF) or ((body[pos + 1].toInt() and 0xFF) shl 8)
            // A length below 3 leaves no message byte after the word, and a length reaching past
            // the buffer means a cut-off frame; either fails the whole request rather than
            // returning partial results.
            if (len < 3 || pos + len > body.size)
                throw CmfMalformedException("bad frame length $len")
            out.add(body.copyOfRange(pos + 2, pos + len))
            pos += len
        }
        return out
    }

    // ---- parse ----

    /** Split and strictly parse a message into header, raw body bytes and raw
     *  signature. The signature is NOT verified here: use [parseVerified] or
     *  [verify] with the right domain separator and key. */
    fun parse(m: ByteArray, registry: CmfRegistry = TikramRegistry): ParsedMessage {
        // The message needs at least 68 bytes, and its last 66 must start with SIG_PREFIX;
        // anything else is treated as unsigned.
        if (m.size < 2 + SIG_TOKEN_LEN || m[m.size - SIG_TOKEN_LEN] != SIG_PREFIX[0] || m[m.size - SIG_TOKEN_LEN + 1] != SIG_PREFIX[1])
            throw CmfMalformedException("unsigned message: the last field must be Sig (tag 7, 64 bytes)")
        val u = m.copyOfRange(0, m.size - SIG_TOKEN_LEN)
        val sig = m.copyOfRange(m.size - 64, m.size)
        val fields = HashMap<Int, Any>()
        // The parser only sees the unsigned part, so the Sig token is never read as a header
        // field.
        val p = MessageParser(u, 0, u.size)
        var bodyStart = -1
        // The loop ends as soon as HeaderEnd sets bodyStart; running out of tokens before that is
        // an error.
        while (bodyStart < 0) {
            when (p.next()) {
                MessageParser.State.END_OF_DOCUMENT -> throw CmfMalformedException("no HeaderEnd")
                MessageParser.State.ERROR -> throw CmfMalformedException("invalid header token")
                MessageParser.State.FOUND_TAG -> {
                    val tag = p.tag
                    val v: Any = when (p.type) {
                        ValueType.POSITIVE_NUMBER -> p.long
                        // Negative and double values are refused, so every numeric header value is
                        // a non-negative Long.
                        ValueType.NEGATIVE_NUMBER -> throw CmfMalformedException("negative header value (tag $tag)")
                        ValueType.STRING -> p.string
                        ValueType.BYTEARRAY -> p.byteArray
                        ValueType.BOOL_TRUE -> true
                        ValueType.BOOL_FALSE -> false
                        ValueType.DOUBLE -> throw CmfMalformedException("DOUBLE is not a header type")
                    }
                    // Tag 0 marks HeaderEnd and is not stored; the body starts at the byte the
                    // parser has consumed up to.
                    if (tag == 0) {
                        if (v != true) throw CmfMalformedException("HeaderEnd must be BOOL_TRUE")
                        bodyStart = p.consumed()
                        continue
                    }
                    // A repeated tag is rejected instead of letting the later value overwrite the
                    // earlier one.
                    if (tag in fields) throw CmfMalformedException("duplicate header field $tag")
                    fields[tag] = v
                }
            }
        }
        val bodyBytes = u.copyOfRange(bodyStart, u.size)
        // Codec errors in the body are rethrown as malformed-message errors, with the original
        // kept as the cause.
        val body = try {
            CmfCodec.decode(bodyBytes, registry)
        } catch (e: CmfException) {
            throw CmfMalformedException("bad message body: ${e.message}", e)
        }
        return ParsedMessage(header(fields), body, bodyBytes, u, sig, m)
    }

    /** Verify the signature with the given domain separator and key.
     *  An unsigned message does NOT verify. */
    fun verify(m: ByteArray, domain: ByteArray, key: ECPublicKey): Boolean {
        // Same trailing-Sig check as parse, but it returns false so callers get a plain yes or no.
        if (m.size < 2 + SIG_TOKEN_LEN || m[m.size - SIG_TOKEN_LEN] != SIG_PREFIX[0] || m[m.size - SIG_TOKEN_LEN + 1] != SIG_PREFIX[1])
            return false
        val u = m.copyOfRange(0, m.size - SIG_TOKEN_LEN)
        // The signature is checked over domain plus unsigned bytes, matching what build passes to
        // sign.
        return P256.verifyRaw(key, domain + u, m.copyOfRange(m.size - 64, m.size))
    }

    /** Parse a server message after verifying its signature with the S2C
     *  domain. Throws [MsgSignatureException] if it does not verify. */
    fun parseVerified(m: ByteArray, serverKey: ECPublicKey, registry: CmfRegistry = TikramRegistry): ParsedMessage {
        // Verification comes first, so parse never runs on a server message whose signature fails.
        if (!verify(m, DOMAIN_S2C, serverKey)) throw MsgSignatureException("server message signature does not verify")
        return parse(m, registry)
    }

    // ---- header field extraction ----

    private fun headerLong(f: Map<Int, Any>, tag: Int): Long? {
        // An absent tag gives null; a present tag of the wrong type throws rather than being
        // ignored.
        val v = f[tag] ?: return null
        if (v !is Long) throw CmfMalformedException("header tag $tag is not a number")
        return v
    }

    private fun headerReq(f: Map<Int, Any>, tag: Int, name: String): Long =
        headerLong(f, tag) ?: throw CmfMalformedException("header field $name is missing")

    private fun headerString(f: Map<Int, Any>, tag: Int): String? {
        val v = f[tag] ?: return null
        if (v !is String) throw CmfMalformedException("header tag $tag is not a string")
        return v
    }

    private fun headerBytes(f: Map<Int, Any>, tag: Int): ByteArray? {
        val v = f[tag] ?: return null
        if (v !is ByteArray) throw CmfMalformedException("header tag $tag is not bytes")
        return v
    }

    private fun headerInt(f: Map<Int, Any>, tag: Int): Int? {
        val n = headerLong(f, tag) ?: return null
        // Only the upper bound is needed, since parse has already rejected negative numbers.
        if (n > Int.MAX_VALUE) throw CmfMalformedException("header tag $tag too large")
        return n.toInt()
    }

    private fun header(f: Map<Int, Any>): MsgHeader {
        // DeviceId is required and must be exactly 16 bytes.
        val deviceId = headerBytes(f, 6) ?: throw CmfMalformedException("header field DeviceId is missing"); if (deviceId.size != 16) throw CmfMalformedException("DeviceId is not 16 bytes")
        val spk = headerBytes(f, 12)
        if (spk != null && spk.size != 33) throw CmfMalformedException("Spk is not 33 bytes")
        // Seq is required and must be at least 1, so a value of 0 is malformed.
        val seq = headerReq(f, 4, "Seq"); if (seq < 1) throw CmfMalformedException("Seq starts at 1")
        val wait = headerInt(f, 13)
        // Wait, when present, must be in 0..25; values above Int.MAX_VALUE have already failed in
        // headerInt.
        if (wait != null && wait !in 0..25) throw CmfMalformedException("Wait is 0..25")

        val ifMatchVersion = headerLong(f, 16)
        // Only negative IfMatchVersion values are refused here.
        if (ifMatchVersion != null && ifMatchVersion < 0) throw CmfMalformedException("IfMatchVersion must be a non-negative database-range integer")
        // Required fields throw when absent, and optional ones stay null. Every tag that was read
        // ends up either in a named field or in unknown.
        return MsgHeader(
            serviceId = headerInt(f, 1) ?: throw CmfMalformedException("header field ServiceId is missing"),
            messageId = headerInt(f, 2) ?: throw CmfMalformedException("header field MessageId is missing"),
            seq = seq,
            ack = headerReq(f, 5, "Ack"),
            deviceId = deviceId,
            sentAt = headerReq(f, 7, "SentAt"),
            requestId = headerLong(f, 3),
            token = headerString(f, 8),
            household = headerString(f, 9),
            merchant = headerString(f, 10),
            status = headerInt(f, 11),
            spk = spk,
            wait = wait,
            head = headerLong(f, 14),
            expected = headerLong(f, 15),
            ifMatchVersion = ifMatchVersion,
            // Tags above the known header fields are passed through unchanged
            unknown = f.filterKeys { it > 16 },
        )
    }
}
