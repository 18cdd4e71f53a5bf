package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** Result of one batch of location pings. */
data class LocationAck(
    val sharing: String?,
    /** Points accepted; 0 when absent. */
    val accepted: Int,
    /** Points dropped; 0 when absent. */
    val dropped: Int,
) {
    companion object {
        /**
         * Missing counts become 0, so a sparse ack reads as nothing accepted or dropped.
         */
        fun fromCmf(o: CmfObject) = LocationAck(
            sharing = o.string("sharing"),
            accepted = o.int("accepted") ?: 0,
            dropped = o.int("dropped") ?: 0,
        )
    }
}
