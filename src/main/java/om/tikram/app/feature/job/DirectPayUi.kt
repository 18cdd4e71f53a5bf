package om.tikram.app.feature.job

/** A direct payment: its method, with optional detail and amount. */
data class DirectPayUi(val method: String, val detail: String? = null, val amount: String? = null)
