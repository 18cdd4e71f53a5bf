package om.tikram.app.flow

/** Whether a place is indoor, outdoor or both. */
enum class LocationScope { Indoor, Outdoor, Mixed }
