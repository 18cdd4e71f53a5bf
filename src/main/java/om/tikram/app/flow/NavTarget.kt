package om.tikram.app.flow

/**
 * A handoff to a maps app: its package and the URI it is given.
 */
data class NavTarget(val pkg: String, val uri: String)
