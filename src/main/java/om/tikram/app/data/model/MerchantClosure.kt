package om.tikram.app.data.model

/** A merchant closure period. */
data class MerchantClosure(val from: String, val to: String, val note: String = "")
