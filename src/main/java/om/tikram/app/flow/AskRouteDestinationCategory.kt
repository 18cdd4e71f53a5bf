package om.tikram.app.flow

/** Destination labels for the ASK route. */
enum class AskRouteDestinationCategory { None, Understand, Diagnosis, Other }
