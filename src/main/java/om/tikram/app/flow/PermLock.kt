/*
 * The lock settings a household permission can hold, as read by PermChoice.
 */
package om.tikram.app.flow

enum class PermLock { None, AlwaysStaff, NeverStaff }
