package om.tikram.app.data.msg

/**
 * The MSG header: per-message envelope state (sequencing, authorization and
 * continuation fields), so a body can be pure business data.
 *
 * This class is a plain value holder: a field is kept exactly as given and is
 * not normalized on read.
 */
class MsgHeader(
    // --- the universal fields ---
    /** The service an operation addresses. */
    val serviceId: Int,
    /** The operation id. */
    val messageId: Int,
    /** Per-link outbound counter; starts at 1. */
    val seq: Long,
    /** Highest inbound seq applied; never negative. */
    val ack: Long,
    /** 16 raw uuid bytes (not a 36-char string). */
    val deviceId: ByteArray,
    /** Send time. */
    val sentAt: Long,
    /** Request id. */
    val requestId: Long? = null,
    /** Bearer token; only reported as set in [toString], never printed. */
    val token: String? = null,
    // --- the optional fields (presence = included) ---
    /** Household scope. */
    val household: String? = null,
    /** Merchant scope. */
    val merchant: String? = null,
    /** Numeric status. */
    val status: Int? = null,
    /** The device's 33-byte compressed public key. */
    val spk: ByteArray? = null,
    /** Long-poll wait, 0..25. */
    val wait: Int? = null,
    /** The server's current cursor head. */
    val head: Long? = null,
    /** The cursor value the caller believes is current. */
    val expected: Long? = null,
    /** Version guard; non-negative when present. */
    val ifMatchVersion: Long? = null,
    /** Fields this client does not know, keyed by wire id and kept opaque. */
    val unknown: Map<Int, Any> = emptyMap(),
) {
    init {
        // A uuid is 16 raw bytes, not 36 characters.
        require(deviceId.size == 16) { "DeviceId is 16 raw uuid bytes" }
        require(spk == null || spk.size == 33) { "Spk is a 33-byte compressed point" }
        require(seq >= 1) { "Seq starts at 1" }
        require(ack >= 0) { "" }
        require(wait == null || wait in 0..25) { "Wait is 0..25" }
        require(ifMatchVersion == null || ifMatchVersion >= 0) { "IfMatchVersion is a non-negative database-range integer" }
    }

    /** The device id in dashed uuid text form - for display and logging. */
    val deviceUuid: String get() = uuidText(deviceId)

    override fun toString(): String = buildString {
        append("MsgHeader(service=").append(serviceId).append(" message=").append(messageId)
        requestId?.let { append(" request=").append(it) }
        append(" seq=").append(seq).append("").append(ack)
        append(" device=").append(deviceUuid).append(" sentAt=").append(sentAt)
        token?.let { append(" token=<set>") }
        household?.let { append(" household=").append(it) }
        merchant?.let { append(" merchant=").append(it) }
        status?.let { append(" status=").append(it) }
        spk?.let { append(" spk=<33 bytes>") }
        wait?.let { append(" wait=").append(it) }
        head?.let { append(" head=").append(it) }
        expected?.let { append(" expected=").append(it) }
        ifMatchVersion?.let { append(" ifMatchVersion=").append(it) }
        if (unknown.isNotEmpty()) append(" unknown=").append(unknown.keys)
        append(")")
    }

    companion object {
        /**
         * Uuid text → 16 raw uuid bytes. Hyphens are stripped first; exactly
         * 32 hex digits must remain.
         */
        fun uuidBytes(uuid: String): ByteArray {
            val hex = uuid.replace("-", "")
            require(hex.length == 32 && hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) { "not a uuid: '$uuid'" }
            return ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }

        /** 16 raw uuid bytes → dashed uuid text in 8-4-4-4-12 groups. */
        fun uuidText(bytes: ByteArray): String {
            val hex = bytes.joinToString("") { "".format(it.toInt() and 0xFF) }
            return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
        }
    }
}
