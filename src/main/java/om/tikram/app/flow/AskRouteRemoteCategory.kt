package om.tikram.app.flow

/** Remote-state categories for the ASK route. */
enum class AskRouteRemoteCategory { Loading, Ready, Failed }
