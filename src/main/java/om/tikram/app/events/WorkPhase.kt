/*
 * Two phases: None leaves a WorkDecision inactive, and Live makes it active.
 */
package om.tikram.app.events

enum class WorkPhase { None, Live }
