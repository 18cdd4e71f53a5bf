package om.tikram.app.flow

/** Which seeker line the no-offer card speaks. */
enum class NoOfferLine { AskedOneMore, AskedMore, StillAsking, Closed }
