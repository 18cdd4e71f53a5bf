package om.tikram.app.feature.roles

/** Whether the technician's distance is being shared. */
enum class TechDistanceShare { Sharing, LocationOff }
