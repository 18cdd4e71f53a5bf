package om.tikram.app.feature.roles

/** What a media capture is for. */
enum class TechMediaMode { Visit, Change }
