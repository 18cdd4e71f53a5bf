/*
 * Lists the household actions that can be permitted one by one.
 */
package om.tikram.app.flow

/** Per-action household permissions. */
enum class HouseholdPerm {
    Report, ReportsWait, SeeArrivals, OpenDoor, SeePrices, Pay, Approve, Invite
}
