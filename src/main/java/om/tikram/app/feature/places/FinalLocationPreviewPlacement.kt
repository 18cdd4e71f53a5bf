/*
 * Lists the three placement values a FinalLocationPreviewLayoutPlan can carry.
 */
package om.tikram.app.feature.places

enum class FinalLocationPreviewPlacement {
    Hidden,
    Stacked,
    Split,
}
