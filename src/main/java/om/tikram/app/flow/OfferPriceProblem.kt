package om.tikram.app.flow

/** Why a quoted price can't be sent. */
enum class OfferPriceProblem { Unreadable, TooHigh }
