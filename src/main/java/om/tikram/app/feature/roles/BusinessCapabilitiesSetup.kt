/*
 * Three capabilities-setup states; the checklist starts this field at Unknown.
 */
package om.tikram.app.feature.roles

internal enum class BusinessCapabilitiesSetup {
    Unknown,
    Required,
    Selected,
}
