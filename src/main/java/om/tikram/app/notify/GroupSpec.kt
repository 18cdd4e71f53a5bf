package om.tikram.app.notify

/** An inbox group: its id and its name resource. */
data class GroupSpec(val id: String, val name: Int)
