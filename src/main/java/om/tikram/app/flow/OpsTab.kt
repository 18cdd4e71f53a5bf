package om.tikram.app.flow

/** Tabs of the ops review screen. */
enum class OpsTab { Safety, Concerns, Frozen }
