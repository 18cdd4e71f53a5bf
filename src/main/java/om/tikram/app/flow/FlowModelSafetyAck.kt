package om.tikram.app.flow

/**
 * Whether a safety acknowledgement taken in [requestScope], for the spec [requestSpec] and the
 * job location open at [locationEpoch] and [locationVersion], may still be sent and recorded.
 */
internal fun FlowModel.Companion.acknowledgeSafetyCurrent(
    model: FlowModel,
    requestScope: PendingSend.Scope,
    requestSpec: String,
    locationEpoch: Long,
    locationVersion: Int?,
): Boolean =
    model.pendingScopeIsCurrent(requestScope) &&
        requestSpec == model.specId.orEmpty() &&
        locationEpoch == model.finalLocationEpoch &&
        locationVersion == model.finalJobLocation.observedSpecVersion
