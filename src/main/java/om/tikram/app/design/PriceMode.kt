/*
 * Four pricing modes, each name also present among the PillKind values.
 */
package om.tikram.app.design

enum class PriceMode { Fixed, Quote, Inspect, Plan }
