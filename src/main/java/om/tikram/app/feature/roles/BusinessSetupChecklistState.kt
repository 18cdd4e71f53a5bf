/*
 * Holds the state of each business setup step, starting at Unknown, or Unavailable for the two
 * coverage fields, and derives how many coverage steps are saved.
 */
package om.tikram.app.feature.roles

internal data class BusinessSetupChecklistState(
    val businessStatus: ProBusinessStatus = ProBusinessStatus.Unknown,
    val hours: BusinessHoursSetup = BusinessHoursSetup.Unknown,
    val capabilities: BusinessCapabilitiesSetup = BusinessCapabilitiesSetup.Unknown,
    val where: BusinessCoverageSetup = BusinessCoverageSetup.Unavailable,
    val location: BusinessCoverageSetup = BusinessCoverageSetup.Unavailable,
) {
    /**
     * Recomputed on each read and ranges from 0 to 2; for example, where Saved and location
     * Required gives 1.
     */
    val coverageReceipts: Int
        get() = listOf(where, location).count { it == BusinessCoverageSetup.Saved }
}
