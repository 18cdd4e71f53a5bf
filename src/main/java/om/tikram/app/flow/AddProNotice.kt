package om.tikram.app.flow

/** A small note under one field, or under the button. */
internal enum class AddProNotice { Name, Kind, Offline, Failed }
