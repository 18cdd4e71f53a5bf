package om.tikram.app.voice

/** Why this phone has no live words to show. */
enum class OffReason {
    SettingOff,

    NoOnDeviceRecognizer,

    NotOnThisPhone,
}
