/*
 * Twelve pill kinds, four of which share names with PriceMode values.
 */
package om.tikram.app.design

enum class PillKind { Ok, Teal, Honey, Ember, Info, Fixed, Quote, Inspect, Plan, OnBand, Neutral, Warn }
