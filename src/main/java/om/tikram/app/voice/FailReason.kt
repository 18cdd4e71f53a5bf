package om.tikram.app.voice

/** Why recording a clip failed. */
enum class FailReason {
    /** The microphone was busy. */
    MicBusy,

    /** Not enough free space to persist the clip. */
    NoRoom,

    /** The audio could not be saved. */
    SaveFailed,
}
