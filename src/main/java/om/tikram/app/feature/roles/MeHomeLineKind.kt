/*
 * Choices for the top card's address slot, picked by meHomeLineKind.
 */
package om.tikram.app.feature.roles

enum class MeHomeLineKind { Hidden, Place, AddHome, Retry }
