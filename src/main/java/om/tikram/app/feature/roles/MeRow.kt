package om.tikram.app.feature.roles

/** One row of the Me screen's list. */
data class MeRow(val kind: MeRowKind, val title: String, val value: String?)
