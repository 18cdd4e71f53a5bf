package om.tikram.app.feature.roles

/** Current step in the on-job flow. */
enum class TechJobStep { OnMyWay, Arrived, Work, Done }
