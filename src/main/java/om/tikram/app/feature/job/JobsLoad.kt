package om.tikram.app.feature.job

/** Load state of the Jobs list. [Ready] is a settled list. */
enum class JobsLoad { Loading, Offline, Error, Ready }
