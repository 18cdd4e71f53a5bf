package om.tikram.app.design

/**
 * The four non-content states a screen can show instead of its content.
 */
enum class StateKind { Empty, Loading, Error, Offline }
