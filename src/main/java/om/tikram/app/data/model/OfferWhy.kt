package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A reason attached to an offer: a code, an optional text and its parameters.
 */
data class OfferWhy(val code: String?, val text: String?, val params: CmfObject?) {
    companion object {
        /**
         * All three fields are read with nullable getters, so any of them may be null.
         */
        fun fromCmf(o: CmfObject) = OfferWhy(
            code = o.string("code"),
            text = o.string("text"),
            params = o.obj("params"),
        )
    }
}
