/*
 * Classifies window height as Compact, Medium or Expanded, with ordinals in that order.
 */
package om.tikram.app.design

enum class WindowHeightClass { Compact, Medium, Expanded }
