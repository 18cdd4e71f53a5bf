/*
 * Four submenu marks: Featured, Common, Urgent, or None for no mark.
 */
package om.tikram.app.feature.ask

enum class SubmenuMark { Featured, Common, Urgent, None }
