package om.tikram.app.flow

// One permission as the owner sees it: on is the toggle state, locked disables
// the toggle, and lock is the permission's lock setting.
data class PermChoice(
    val perm: HouseholdPerm,
    val on: Boolean,
    val locked: Boolean,
    val lock: PermLock
)
