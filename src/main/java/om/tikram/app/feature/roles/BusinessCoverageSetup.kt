/*
 * Four coverage states; the checklist starts both coverage fields at Unavailable, and only Saved
 * is counted.
 */
package om.tikram.app.feature.roles

internal enum class BusinessCoverageSetup {
    Unavailable,
    Unknown,
    Required,
    Saved,
}
