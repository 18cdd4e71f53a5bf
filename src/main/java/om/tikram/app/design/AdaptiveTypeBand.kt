/*
 * Two size bands, named like the Standard and Large presets in AdaptiveMetrics.
 */
package om.tikram.app.design

enum class AdaptiveTypeBand {
    Standard,
    Large,
}
