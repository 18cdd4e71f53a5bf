package om.tikram.app.voice

/** Who is looking. */
enum class Viewer { Household, Pro, Ops }
