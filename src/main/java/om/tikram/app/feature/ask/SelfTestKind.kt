package om.tikram.app.feature.ask

/** Which kind of self-test step a [SelfTestUi] shows. */
enum class SelfTestKind {
    /**
     * Each SelfTestUi needs exactly one kind, since its kind parameter has no default.
     */
    WaterMeter,

    Timer,
}
