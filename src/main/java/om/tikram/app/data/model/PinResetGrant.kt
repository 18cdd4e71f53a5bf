/*
 * Maps a CmfObject into a grant that bundles a pin reset, tokens and device status, each parsed by
 * its own fromCmf.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class PinResetGrant(val reset: PinReset, val tokens: Tokens, val device: DeviceStatus,
                         val coolingOffUntil: String) {
    companion object {
        /**
         * The cooling-off time is kept as the raw string from cooling_off_until.
         */
        fun fromCmf(o: CmfObject) = PinResetGrant(
            PinReset.fromCmf(o.reqObj("pin_reset")),
            Tokens.fromCmf(o.reqObj("tokens")),
            DeviceStatus.fromCmf(o.reqObj("device")),
            o.reqString("cooling_off_until"))
    }
}
