package om.tikram.app.design

/** How the "writing…" indicator is shown. */
enum class WritingIndicator { None, Animated, Still }
