package om.tikram.app.location

/** The two ways sending the route can refuse. */
enum class SenderStop { NotEnRoute, Refused }
