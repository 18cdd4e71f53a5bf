package om.tikram.app.navigation

/** A destination of the nav graph, by its route name ("ak-diagnosis"). */
typealias Route = String
