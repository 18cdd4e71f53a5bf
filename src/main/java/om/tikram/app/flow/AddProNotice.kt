package om.tikram.app.flow

/** A small note under one field, or under the button. */
enum class AddProNotice { Name, Kind, Offline, Failed }
