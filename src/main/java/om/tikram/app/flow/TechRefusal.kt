package om.tikram.app.flow

/**
 * Reasons a technician action may be refused.
 *
 *   • [AlreadyDone] — the action has already been carried out.
 */
enum class TechRefusal { AlreadyDone }
