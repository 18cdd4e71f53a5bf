/*
 * Three lead tabs; their ordinals follow the declared order New, Sent, Won.
 */
package om.tikram.app.flow

enum class LeadTab { New, Sent, Won }
