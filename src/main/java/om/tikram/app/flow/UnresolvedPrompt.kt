package om.tikram.app.flow

/**
 * Which hazard is still open when an urgent callout applies: Water for water near
 * electrics, Sparks for sparks.
 */
enum class UnresolvedPrompt { Water, Sparks }
