/*
 * Classifies window width as Compact, Medium or Expanded, with ordinals in that order.
 */
package om.tikram.app.design

enum class WindowWidthClass { Compact, Medium, Expanded }
