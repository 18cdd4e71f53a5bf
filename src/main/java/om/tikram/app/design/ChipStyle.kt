package om.tikram.app.design

/** Which treatment a chip renders. */
enum class ChipStyle { Plain, Selected, Ghost, Ai, Honey }
