/*
 * Four navigation tabs, whose declaration order sets each tab's ordinal.
 */
package om.tikram.app.design

enum class ProNavTab { Leads, Board, Crew, Money }
