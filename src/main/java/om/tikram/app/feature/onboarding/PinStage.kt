package om.tikram.app.feature.onboarding

/** PIN screen stages: [Choose] a new PIN, [Repeat] it to confirm, or [Enter] an existing one. */
enum class PinStage { Choose, Repeat, Enter }
