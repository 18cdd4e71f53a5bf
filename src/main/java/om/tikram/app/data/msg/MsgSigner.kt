package om.tikram.app.data.msg

/** Signer of outgoing messages. */
interface MsgSigner {
    /** The signing public key. */
    val spk: ByteArray

    /**
     * Signs [data].
     */
    fun sign(data: ByteArray): ByteArray
}
