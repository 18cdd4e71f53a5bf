package om.tikram.app.feature.job

/** The done-receipt payment notice variant. */
enum class DonePayNotice { CardPending, CardCaptured, Direct }
