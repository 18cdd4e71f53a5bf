package om.tikram.app.flow

/** One button for a maps app and the target it opens. */
data class NavButton(val app: NavApp, val target: NavTarget)
