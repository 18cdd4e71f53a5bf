package om.tikram.app.flow

/** Which map picker is shown. */
enum class MapPick { Closed, Map, Locate }
