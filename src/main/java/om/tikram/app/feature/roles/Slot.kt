package om.tikram.app.feature.roles

/**
 * Private to this file, so only code in Slot.kt can use it.
 */
private enum class Slot { Before, After }
