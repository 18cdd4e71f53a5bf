package om.tikram.app.feature.job

/** What a mic press asks for: [Run] starts dictating now, [Explain] first says
 *  why. */
enum class MicStep { Run, Explain }
