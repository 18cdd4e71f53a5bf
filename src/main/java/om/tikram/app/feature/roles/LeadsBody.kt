package om.tikram.app.feature.roles

/** The single body state the Leads screen renders: loading, error, offline, or the list. */
enum class LeadsBody { Loading, Error, Offline, Ready }
