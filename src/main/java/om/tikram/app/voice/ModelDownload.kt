package om.tikram.app.voice

/** What happened when the app asked for a language's model. */
enum class ModelDownload { Ready, Scheduled, Failed }
