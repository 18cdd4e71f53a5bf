/*
 * Three hours-setup states; the checklist starts this field at Unknown.
 */
package om.tikram.app.feature.roles

internal enum class BusinessHoursSetup {
    Unknown,
    NeedsReview,
    Confirmed,
}
