package om.tikram.app.feature.roles

/** Action available from the technician's today view. */
enum class TechTodayAction { OpenJob }
