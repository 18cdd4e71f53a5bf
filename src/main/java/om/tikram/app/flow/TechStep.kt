/*
 * Declares five steps, OnMyWay to Done, whose ordinals follow this declaration order.
 */
package om.tikram.app.flow

enum class TechStep { OnMyWay, Arrived, Start, Work, Done }
