package om.tikram.app.flow

/** A value paired with the pro-accept read token it was read under. */
internal data class ScopedProAcceptValue<T>(
    val token: ProAcceptReadToken,
    val value: T,
)
