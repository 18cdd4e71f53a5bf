package om.tikram.app.feature.job

/** What the done-receipt Payment section renders. */
enum class DonePaymentBody { Cards, MissingLine }
