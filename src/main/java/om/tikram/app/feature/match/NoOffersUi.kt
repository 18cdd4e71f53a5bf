package om.tikram.app.feature.match

/** The notice the invite screen shows while a round has no offers: a title and a line of body. */
data class NoOffersUi(val title: String, val body: String)
